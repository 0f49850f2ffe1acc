// Stand-in for the pre-AndroidX support library's AccessibilityEventCompat (support-v4), which the
// served nispok snackbar calls when its show animation ends; only the member it calls.
package android.support.v4.view.accessibility;

import android.view.accessibility.AccessibilityEvent;

public final class AccessibilityEventCompat {
    private AccessibilityEventCompat() {
    }

    public static AccessibilityRecordCompat asRecord(AccessibilityEvent event) {
        return new AccessibilityRecordCompat(event);
    }
}

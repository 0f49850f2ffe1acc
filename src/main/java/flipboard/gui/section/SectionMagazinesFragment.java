/*
 * Shows the magazines of one section as a clickable list that opens each magazine, tagged with the
 * navigation origin. onCreate resolves the section from the id passed to newInstance, and
 * onCreateView builds a RecyclerView whose MagazineAdapter is filled when the section's sidebar
 * groups arrive. The section has to be resolved before onCreateView, which uses it without a null
 * check.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import flipboard.activities.FlipboardFragment;
import flipboard.gui.section.magazine.MagazineAdapter;
import flipboard.gui.section.magazine.MagazineAdapterItem;
import flipboard.model.SidebarGroup;
import flipboard.model.utils.ConversionHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ActivityUtil;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.List;

public class SectionMagazinesFragment extends FlipboardFragment {
    /**
     * Argument keys shared by newInstance and onCreate.
     */
    private static final String ARGUMENT_SECTION_ID = "argument_section_id";
    private static final String ARGUMENT_NAV_FROM = "argument_nav_from";
    String navFrom;
    private Section section;

    public static SectionMagazinesFragment newInstance(String sectionId, String navFrom) {
        SectionMagazinesFragment fragment = new SectionMagazinesFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARGUMENT_SECTION_ID, sectionId);
        bundle.putString(ARGUMENT_NAV_FROM, navFrom);
        fragment.setArguments(bundle);

        return fragment;
    }

    public SectionMagazinesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            navFrom = getArguments().getString(ARGUMENT_NAV_FROM);
            String sectionId = getArguments().getString(ARGUMENT_SECTION_ID);
            // Looked up among the current user's sections by id; if there are no arguments the
            // section stays null.
            section = FlipboardManager.getInstance().getUser().getSectionById(sectionId, null, null, null, null, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        MagazineAdapter adapter = new MagazineAdapter(recyclerView, false, false, null);
        adapter.setOnItemClickListener(new MagazineAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(MagazineAdapterItem item) {
                ActivityUtil.openMagazine(getActivity(), ((MagazineAdapterItem.MagazineItem) item).getMagazine(), navFrom);
            }
        });
        // The adapter starts empty and is filled when the groups arrive; a null list leaves it
        // empty.
        section.getSidebarGroups().subscribe(new Consumer<List<SidebarGroup>>() {
            @Override
            public void accept(List<SidebarGroup> sidebarGroupList) {
                if (sidebarGroupList == null) {
                    return;
                }
                // Only the first magazine group is shown
                for (SidebarGroup group : sidebarGroupList) {
                    // A group qualifies only if it has items and is of magazine usage type; its
                    // feed items are converted into magazines before display.
                    if (group.items != null && group.isMagazineUsageType()) {
                        adapter.setMagazines(ConversionHelper.feedItemListToMagazineList(group.items));
                        break;
                    }
                }
            }
        });
        return recyclerView;
    }
}

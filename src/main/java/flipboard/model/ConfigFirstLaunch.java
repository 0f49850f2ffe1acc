package flipboard.model;

import java.util.List;

/** First-launch config: the categories the picker offers. */
public class ConfigFirstLaunch {
    public List<FirstRunSection> SectionsToChooseFrom;
}

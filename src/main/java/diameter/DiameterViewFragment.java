package diameter;

/** The logs of a saved pile, shown and never edited. */
public class DiameterViewFragment extends DiameterFragment {
}

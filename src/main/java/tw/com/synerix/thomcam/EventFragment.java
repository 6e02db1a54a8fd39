package tw.com.synerix.thomcam;

/**
 * The event list used when EventListActivity._OldStyle is false. It shares EventFragmentOld's
 * state and behaviour.
 */
public class EventFragment extends EventFragmentOld {
}

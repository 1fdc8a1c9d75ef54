// Use as a base for creating a listener object.
public interface Listener
{
    /**
     * Called on the tracker's worker thread while it holds the tracker's lock.
     */
    public void onDone();
}

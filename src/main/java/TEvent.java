/*
 * A wake-up signal between threads: a FireEvent that comes before WaitForEvent is kept, so the
 * waiting thread returns at once instead of missing it.
 */
public class TEvent {
	private boolean fired = false;

	public synchronized void FireEvent()
	{
		fired = true;
		notifyAll();
	}

	public synchronized void WaitForEvent(int ms)
	{
		try
		{
			if(!fired)
				wait(ms);
		}catch(InterruptedException e){}
		fired = false;
	}
}

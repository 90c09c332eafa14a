package unnamed;

final class ConnectThread extends SafeThread
{
    private final ContactSyncer owner;

    ConnectThread(ContactSyncer owner, String name)
    {
        super(name);

        this.owner = owner;
    }

    // Connects the transport, retrying with a growing delay until it succeeds
    public final void execute()
    {
        int attempt;
        // Only a thread that finds the owner IDLE goes on; switching to CONNECTING under the owner
        // lock turns away any later thread.
        synchronized(this.owner)
        {
            if(this.owner.getState() != ContactSyncer.IDLE)
            {
                return;
            }

            this.owner.assignState(ContactSyncer.CONNECTING);
            attempt = 1;
        }

        for(;;)
        {
            this.owner.setTransport(new SyncSession(this.owner));

            try
            {
                this.owner.getTransport().connect();
                return;
            }
            catch(Throwable e)
            {
                AppUtils.logEntry(5259880156910062107L, new Object[] {e.toString() + ""});

                try
                {
                    // The delay is attempt × 1000 ms, capped at 300000 ms. For example, attempt 3
                    // waits 3000 ms.
                    Thread.sleep(Math.min(attempt * 1000, 300000L));
                }
                catch(Exception ignored) { }

                ++attempt;
            }
        }
    }
}

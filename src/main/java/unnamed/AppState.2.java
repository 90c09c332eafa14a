package unnamed;

/**
 * This Singleton class keeps tracking of some application state.
 */
public final class AppState
{
	private int state = 0;
	private boolean ready = false;
	
	private static AppState instance;

    private AppState(int initialState) { state = initialState; }

    public static void init(int initialState) {
       instance =new AppState(initialState);
	}

    public static AppState getInstance() { return instance; }

    public static boolean isCreated() { return instance != null; }
    public static boolean isStateThree() { return instance != null && instance.state==3; }
    public static boolean isNotStateThree() { return instance != null && instance.state!=3; }
    public static boolean isStateTwo() { return instance != null && instance.state==2; }
    public static boolean isStateOne() { return instance != null && instance.state==1; }
    
    public final boolean isReady() { return ready; }
}

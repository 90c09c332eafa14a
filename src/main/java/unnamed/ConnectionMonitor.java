/*
 * A lazily created singleton that tracks network, SIM-slot and Wi-Fi status reported by
 * PhoneStatus. The constructor reads the current state into newState, copies it into currentState
 * as a baseline, and then registers itself for network, SIM and Wi-Fi callbacks. Callbacks update
 * newState or the forced flag. applyState then compares these against currentState and
 * lastApplied, so a repeated identical report does nothing. On a real change it copies the new
 * snapshot over and recomputes offline. SimListeners are kept without duplicates.
 */
package unnamed;

import java.io.IOException;

/**
 * A class used to get network state.
 */
public final class ConnectionMonitor implements StatusListener3 {
    private ObjectList listeners;

    /**
     * Last Wi-Fi status from PhoneStatus; while true it sets offline to true regardless of
     * newState.
     */
    private boolean forced = false;

    private PhoneStatus networkManager = null;
    private boolean offline = false;
    /**
     * Value of forced when state was last applied; applyState compares it to forced to detect a
     * Wi-Fi change.
     */
    private boolean lastApplied = false;

    private AppStateHolder appState = null;

    /**
     * currentState is the last applied snapshot, while newState collects callback updates until
     * applyState copies it across.
     */
    private CommonMessage currentState;
    private CommonMessage newState;

    private static ConnectionMonitor instance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ConnectionMonitor getInstance() {
        if (instance == null) {
            instance = new ConnectionMonitor();
        }
        return instance;
    }

    protected ConnectionMonitor() {
        listeners = new ObjectList();

        currentState = new CommonMessage();
        newState = new CommonMessage();

        try {

            // An IOException here skips the rest of the block, leaving default state and no
            // registered callbacks.
            networkManager = PhoneStatus.create();
            if (networkManager != null) {

                forced = networkManager.getWifiStatus();

                // check network states, then add the listeners
                String[] state = networkManager.getCurrentState();
                // Element 0 is tested like the status argument of onNetworkStatus and element 1
                // like its country argument; "None" counts as absent.
                String a1 = state[0];
                String a2 = state[1];

                if(!Equality.equal("None", a1)){ 
                    newState.hasEvent = true;
                }
               
                if(!Equality.equal("None", a2) && ! DeviceInfo.isBlank(a2)){ 
                    newState.hasCommon = true;
                }

                // Only slot values 1 and 2 are kept; any other value from getActiveSimSlot leaves
                // messageType 0.
                byte messageMode =0;
    
                int simState = DeviceInfo.getActiveSimSlot();
                
                if(simState == 1){
                    messageMode = 1;
                }else if(simState == 2){
                    messageMode = 2;
                } 
                
                newState.messageType =messageMode;
                
                // With forced false, offline equals newState.isComplete(); with forced true,
                // offline is simply true.
                if (!forced) {
                    offline = newState.isComplete();
                } else {
                    offline = forced;
                }
                
                // The baseline is set before the listeners are registered, so the first callback
                // is compared against the state read here.
                currentState.copyFrom(newState);
                lastApplied = DeviceInfo.isWlanNetwork();
                networkManager.setNetworkListener(this);
                networkManager.setSimListener(this);
                networkManager.setWifiListener(this);
            }
        } catch (IOException ioe) {
            // no os support
        }
    }

    /**
     * A listener that is already present is not added again.
     */
    public synchronized void addListener(SimListener sl) {
        if (!listeners.contains(sl)) {
            listeners.add(sl);
        }
    }

    /**
     * Unlike the constructor, both flags are recomputed each time, so a report can also clear
     * them.
     */
    public void onNetworkStatus(String status, String country) {
       
        if(!Equality.equal("None", status)){
            newState.hasEvent = true;
        }else{
            newState.hasEvent = false;
        }
       
        if(!Equality.equal("None", country) && ! DeviceInfo.isBlank(country)){
            newState.hasCommon = true;
        }else{
            newState.hasCommon = false;
        }
        
        // true when the active sim slot still reports its network or country
        boolean compareSignal = false;
        
        // Example: slot 1 active in both snapshots with a status other than "None" gives true and
        // skips the refresh. Slot 2 uses the country flag instead, and a slot change or slot 0
        // always forces a refresh.
        if(currentState.messageType == newState.messageType){
            if(currentState.messageType == 1){
                compareSignal = newState.hasEvent;
            } else if(currentState.messageType == 2){
                compareSignal = newState.hasCommon;
            }
        }else{
            compareSignal = false;
        }
        
 
        if (!compareSignal) {
            DeviceInfo.refreshNetworkState();
        }
        
        applyState();
    }
    
    /**
     * Only messageType changes here and applyState is not called, so the new slot takes effect on
     * the next network or Wi-Fi callback.
     */
    public void onSimStatus(String status, String country) {
        
        if(Equality.equal("NoSim", status) && newState.messageType == 1){
            newState.messageType = 0;
        }
        if(Equality.equal("NoSim", country) && newState.messageType == 2){
            if((! Equality.equal("NoSim", status))){
                newState.messageType = 1;
            }else{
                newState.messageType = 0;
            }
        }
        
    }

    public void onWifiStatus(boolean status) {
        forced = status;
        applyState();
    }

    private void applyState() {
      
        // Nothing changed since the last apply, so listeners and offline are left untouched.
        if ((currentState.messageType == newState.messageType &&
         currentState.hasEvent == newState.hasEvent &&
        currentState.hasCommon == newState.hasCommon) &&
            lastApplied == forced) {
            return;
        }

        lastApplied = forced;
        currentState.copyFrom(newState);

        if (!forced) {
            offline = newState.isComplete();
        } else {
            offline = forced;
        }
        
        synchronized (listeners) {
            Equality it = listeners.iterator();
            while ((SimListener) it.next() != null) {
                if (!offline) {
                }
            }
        }
    }

    /**
     * Reads newState, which can be ahead of the applied currentState.
     */
    public int getSimState() {
        return newState.messageType;
    }
}

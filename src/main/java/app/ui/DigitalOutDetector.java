/*
 * Tracks whether digital output is active by passing events from a DigitalOutMonitor, started in
 * the constructor, on to registered listeners. register and unregister keep a set of distinct
 * contexts. The first context added calls the monitor and sets detecting, and removing the last
 * one makes the opposite call and clears it. The latest state is cached, so a listener added later
 * is told the current value at once.
 */
package app.ui;

import android.content.Context;

import app.device2.DigitalOutMonitor;
import app.log.Logger;

import java.util.LinkedList;

// 外部出力（デジタル出力）の状態を検出するクラス
public class DigitalOutDetector {
    private static final String TAG = "h";
    
    private LinkedList<DigitalOutListener>listeners=null;
    public interface DigitalOutListener{
        void onDigitalOutChanged(boolean isActive);
    }
    
    private LinkedList<Context>contexts=null;
    private boolean detecting=false;
    private boolean digitalOutActive=false;
    private DigitalOutMonitor monitor=null;
    
    public DigitalOutDetector(Context context){
        listeners=new LinkedList<DigitalOutListener>();
        contexts=new LinkedList<Context>();
        
        monitor=new DigitalOutMonitor(context);
        monitor.setListener(monitorListener);
        monitor.start();
    }
    
    public void addListener(DigitalOutListener listener){
        if(listeners!=null){
            if(listener!=null){
                if(!listeners.contains(listener)){
                    listeners.add(listener);
                    // A new listener gets the cached state immediately instead of waiting for the
                    // next change; a duplicate is ignored and not notified again.
                    listener.onDigitalOutChanged(digitalOutActive);
                }
            }
        }
    }
    
    public void removeListener(DigitalOutListener listener){
        listeners.remove(listener);
    }
    
    public void register(Context context){
        if(context==null){
            return;
        }
        // A context that is already registered is ignored, so one unregister call always removes
        // it.
        if(contexts.contains(context)){
            return;
        }
        
        contexts.add(context);
        
        if(!detecting){
            Logger.log(TAG, "setDigitalOutDetection");
            monitor.isHdmiConnected();
            detecting=true;
        }
    }
    
    public void unregister(Context context){
        if(context==null){
            return;
        }
        if(!contexts.contains(context)){
            return;
        }
        
        contexts.remove(context);
        
        // Only removing the last context ends detection.
        if(contexts.size()==0){
            Logger.log(TAG, "unsetDigitalOutDetection");
            monitor.isHdmiActive();
            detecting=false;
        }
    }
    
    
    
    private  DigitalOutMonitor.StateListener monitorListener=new DigitalOutMonitor.StateListener(){

        @Override
        public void onConnectionChanged(boolean isActive) {
            // The state is cached before listeners are notified, so a listener added afterwards
            // sees the same value.
            digitalOutActive=isActive;
            for(DigitalOutListener listener : listeners){
                listener.onDigitalOutChanged(isActive);
            }
        }};
    
    
}

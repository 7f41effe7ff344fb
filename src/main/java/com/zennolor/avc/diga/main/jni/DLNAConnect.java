/*
 * Wraps a group of native DLNA, UPnP, DTCP and P2P libraries behind instance methods. Most methods
 * log, pass their arguments to one native function and return that function's result unchanged.
 * Native code calls back into the private static methods, which turn raw arguments into event
 * objects and hand them to CallbackManager.publishCallback. Three monitors split the locking: the
 * instance guards most DLNA, DMP and DTCP calls, LOCK_P2P_CONNECT guards P2P session setup and its
 * callbacks, and LOCK_P2P_PLAYER guards the P2P player and the DMP player callback. The
 * constructor must run before any native call because it loads the libraries, and the Context it
 * stores is used by init, initUpnp and initP2P.
 */
package com.zennolor.avc.diga.main.jni;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import com.zennolor.avc.diga.main.dlna.common.HttpGetResponse;
import com.zennolor.avc.diga.main.dlna.dmc.DmcMediaInfoRes;
import com.zennolor.avc.diga.main.dlna.dmc.DmcPositionInfoRes;
import com.zennolor.avc.diga.main.dlna.dmp.DmpDebugInfo;
import com.zennolor.avc.diga.main.dlna.nrc.NrcResponse;
import com.zennolor.avc.diga.main.dlna.upnp.SearchDeviceResult;

import java.io.File;
import java.nio.ByteBuffer;

import app.dlna.control.IntHolder;

import app.dlna.control2.DmcEvent;
import app.cylalia.DtcpSession;

import app.log.Logger;


import app.p2p.P2pManager;
import app.p2p.P2pEvent;

import app.dlna.control3.DmpRetryConfig;
import app.dlna.control3.StreamParams;

import app.dlna.control2.DeviceStatusEvent;

/**
 * Every native method is static, so the instance monitor only orders calls made through one
 * DLNAConnect. Synchronized calls on two different instances do not exclude each other, while the
 * two static lock objects are shared by all instances.
 */
public class DLNAConnect {
    private static final String TAG = "DLNAConnect";
    /**
     * p2p_connect_cb, p2p_disconnect_cb and p2p_event_cb pass this as the third argument of
     * publishCallback. p2p_init_cb and every non-P2P callback use the two-argument form.
     */
    private static final long P2P_CALLBACK_DELAY_MSEC = 10;
    /**
     * Set once by the constructor. init and initUpnp read it for getFilesDir and initP2P reads it
     * for getAssets, so a null Context makes those three methods throw NullPointerException.
     */
    private Context mContext = null;
    /**
     * Static, so one lock covers every instance. It serializes initP2P, connectP2P, disconnectP2P,
     * the P2P connect, disconnect, event, sid and init callbacks, and thumbnail creation for any
     * player number other than 0.
     */
    private final static Object LOCK_P2P_CONNECT = new Object();
    /**
     * Held by every P2P player wrapper and also by notify_dmp_callback. A DMP player callback
     * therefore waits while any P2P player call is running, and the reverse also holds.
     */
    private final static Object LOCK_P2P_PLAYER = new Object();
    
    /**
     * These are the eventType values tested in notify_dmp_callback. Type 0 always publishes a
     * retry config, and type 1 publishes one only when errorType is -3.
     */
    private static final int DLNA_PLAYER_CALLBACK_TYPE_ERR = 0;
    private static final int DLNA_PLAYER_CALLBACK_TYPE_INFO = 1;
    
    /**
     * Mode values passed as the first argument of VRENCDEC. encrypt and decrypt differ only in
     * which of these two they pass.
     */
    private static final int ENCODE = 0;
    private static final int DECODE = 1;
    
    /**
     * Both VRDMPSEEK and native_p2p_player_seek receive this same char as their seek mode, so DMP
     * and P2P seeks made through this class use one mode value.
     */
    private static final char DMP_PLAYER_SEEK_FLAG_TIME = 0x01;
    
    /**
     * Each native declaration binds against the libraries loaded in the constructor. Calling one
     * before those libraries are loaded fails with UnsatisfiedLinkError.
     */
    private static native int native_initDlnaStack();
    private static native void native_terminateDlnaStack();
    private static native SearchDeviceResult[] native_searchDevice(
            int cycle,
            int target);
    private static native SearchDeviceResult native_searchDeviceWithUuid(
            String uuid,
            int cycle,
            int target);
    private static native SearchDeviceResult native_searchNrcDeviceWithUuid(
            String uuid,
            int cycle,
            int target);

    private static native int native_initUpnp(
            String documentRoot,
            byte[] access);
    private static native void native_terminateUpnp();

    private static native int start_event_monitor(
            String uuid,
            String service_type);
    private static native int stop_event_monitor();
    private static native int native_dmp_set_player_params(
            String assetPath,
            String extenalStoragePath,
            String ddd_url,
            int port,
            int retry_count,
            boolean logEnable);
    private static native int native_dmp_is_prepared();
    private static native int native_dmp_pause();
    private static native int native_dmp_unpause();
    /**
     * Takes a DmpDebugInfo owned by the caller. getDmpDebugInfo passes it through unchanged and
     * returns the native int as is.
     */
    private static native int native_dmp_get_debug_info(DmpDebugInfo info);

    private static native byte[] native_create_thumbnail(
            int player_no,
            String uuid,
            int duration,
            String file_name,
            String proxy);
    private static native int native_cancel_create_thumbnail();
    private static native int native_download_content(
            String proxy,
            String uuid,
            String save_dir,
            int type,
            int index,
            String file_name,
            int proxy_port,
            String upnp_proxy,
            String id,
            String protocol);
    private static native int native_cancel_download_content();
    private static native int native_get_download_progress();
    /**
     * The HttpGetResponse object travels to native code as an argument, and only the int status
     * comes back as the return value.
     */
    private static native int native_http_get(
            String url,
            String proxy,
            int port,
            HttpGetResponse response);
    private static native int native_DTCP_init(byte[] public_key,
            byte[] private_key,
            int flag);
    private static native int native_DTCP_setRaDevice(int dtcp_flag);
    private static native int native_DTCP_setRaDeviceSync(int dtcp_flag);
    private static native int native_DTCP_open(String proxy,
            int port,
            byte dtcp_flag);
    private static native int native_DTCP_close(int dtcp_flag);
    private static native int native_DTCP_fin();
    
    private static native int native_P2P_DTCP_open(String proxy,
            int port);
    private static native int native_P2P_DTCP_close();
    
    private static native int native_DMP_DTCP_open(String proxy,
            int port);
    private static native int native_DMP_DTCP_close();
    
    private static native int native_startSubscribe(String uuid, String service_type);
    private static native void native_stopSubscribe(String uuid);
    
    private static native int native_p2p_init(
        byte[] key,
        byte[] cent,
        int cent_len,
        byte[] assetPath,
        byte[] externalStorage,
        byte[] rootdir,
        boolean logEnable, String nickname, AssetManager am);
    private static native int native_p2p_p2p_connect(
        byte[] name,
        byte[] password,
        int my_id,
        int target_id,
        boolean ses_relay_server,
        int index);
    private static native int native_p2p_p2p_disconnect(int sid);
    private static native int native_p2p_set_player_params(
            String uri,
            int timeout,
            int frequency,
            boolean support_http_head);
    private static native int native_p2p_set_play_content(String path);
    
    private static native int native_p2p_set_playerPortParam(int port);
    private static native int native_p2p_set_playlistFileName(String filename);
    private static native int native_p2p_set_playerDocumentRootParam(String rootdir);
    private static native int native_p2p_is_prepared();
    private static native int native_p2p_player_stop();
    private static native int native_p2p_player_pause();
    private static native int native_p2p_player_unpause();
    private static native int native_p2p_player_seek(long position, char seek_mode);
    private static native int native_p2p_player_stop_threads();
    private static native int native_p2p_create_player();
    private static native int native_p2p_delete_player();
    private static native int native_p2p_get_debug_info(DmpDebugInfo info);
    private static native int native_p2p_finish(int sid);

    /**
     * This second family of natives uses upper-case names. The DMP wrappers call the VRDMP*
     * functions, the renderer-control wrappers call VRDMC*, and the resume-point, URL, encryption
     * and remote-control wrappers call the rest.
     */
    private static native int VRDMPEND();       
    private static native int VRDMPSETPLAYCONTENT(String play_content_uri,String resume_point);  
    private static native int VRDMPINIT(int port);
    private static native int VRDMPSETPLAYLISTFILENAME(String arg);
    private static native int VRDMPSETPORT(int arg);
    private static native int VRDMPSTOPTHREADS();
    private static native int VRDMPSTOP();
    private static native int VRDMPSEEK(long seek_pos,char type);
    private static native int VRDMPSETDOCUMENTROOT(String arg);
    private static native int VRDMCINIT(int port);
    private static native int VRDMCTERMINATE();
    private static native int VRDMCSETAVTRANSPORTURI(int instanceId,int currentUriMetaData,String currentUri,String title);
    private static native int VRDMCSETCONNECTSERVER(String server_uuid);
    private static native int VRDMCSETCONNECTRNDERER(String renderer_uuid);
    private static native int VRDMCPLAY(int instanceId,int transportId,String speed);     
    private static native int VRDMCSTOP(int instanceId,int transportId);
    private static native int VRDMCSEEK(int instanceId,int transportId,String unit,String target); 
    private static native int VRDMCPAUSE(int instanceId,int transportId);     
    private static native int VRDMCGETVOLUME(int instanceId,String channel); 
    private static native int VRDMCGETMUTE(int instanceId,String channel);
    private static native int VRDMCSETVOLUME(int instanceId,String channel,int desiredvolume);
    private static native int VRDMCSETMUTE(int instanceId,String channel,int mute);
    private static native int VRDMCGETPOSITIONINFO(int instanceId,long transportId,DmcPositionInfoRes dmcPositionInfoRes);  
    private static native int VRDMCGETMEDIAINFO(int instanceId,long transportId,DmcMediaInfoRes infoRes);
    private static native int VRUPDATERESUMEPOINT(String identifier,String resumepoint,String pt);
    private static native String VRGETRESUMEPOINT(String identifier,String resumepoint);
    /**
     * Returns nothing, so any UUIDs it yields can only reach Java by being written into the String
     * array the caller passes.
     */
    private static native void VRGETUUIDDATA(int devicetype, String[] UUIDarray);
    private static native String VRGETEVENTSUBURL(String eventname);
    private static native String VRGETCONTROLURL(String ddd);
    private static native int VRGETPORT(int arg);
    
    private static native String VRENCDEC(int encode_decode, String data);
    private static native String VRGETVENDORPROTOCOL(String name);
    private static native int VRGETVENDORIPADDR(String name);
    private static native String VRGETSERVICELISTEVENTSUBURL(String eventname,String service);
    private static native int VRGETENCRYPTSESSIONID(String uuid, String ctrl, String serviceType );
    private static native int VRDISPLAYPINCODE( String ip,String port, NrcResponse response );
    private static native int VRREQUESTAUTH( String ip,String port,String password, NrcResponse response );
    private static native void VRRESETENCINFO();
    private static native int VRREMOTECONTROLKEY( String name,String path);

    /**
     * Makes sure the app's files directory exists, then starts the native stack. The native status
     * code is returned unchanged.
     */
    public synchronized int init() {
        String logStr = "init() ";
        Logger.info(TAG, logStr + "start");
        String rootDir = mContext.getFilesDir().getPath();
        // mkdir returns false when the directory already exists. The result is ignored, so it
        // never stops initialization from proceeding.
        new File(rootDir).mkdir();
        int result = native_initDlnaStack();
        Logger.info(TAG, logStr + "end");
        return result;
    }

    public synchronized void terminate() {
        String logStr = "terminate() ";
        Logger.info(TAG, logStr + "start");
        // Returns no status, so a caller cannot tell from Java whether teardown succeeded.
        native_terminateDlnaStack();
        Logger.info(TAG, logStr + "end");
    }

    /**
     * identifier is passed to the native monitor as its uuid. stopEventMonitor takes no uuid, so
     * the Java side cannot choose which monitor it stops.
     */
    public synchronized int startEventMonitor(String identifier, String service_type) {
        String logStr = "startEventMonitor() ";
        Logger.info(TAG, logStr + "start");
        int result = start_event_monitor(identifier, service_type);
        Logger.info(TAG, logStr + "end");
        return result;
    }

    public synchronized int stopEventMonitor() {
        String logStr = "stopEventMonitor() ";
        Logger.info(TAG, logStr + "start");
        int result = stop_event_monitor();
        Logger.info(TAG, logStr + "end");
        return result;
    }
    
    public synchronized SearchDeviceResult[] searchDevice(int cycle) {
        String logStr = "searchDevice() ";
        Logger.info(TAG, logStr + "start");
        // The target argument is fixed at 1 here, while the uuid-based searches below pass 0. The
        // native array is returned exactly as produced, so callers must handle whatever empty or
        // null result comes back.
        SearchDeviceResult[] result = native_searchDevice(cycle, 1);
        Logger.info(TAG, logStr + "end");
        return result;
    }
    
    public synchronized SearchDeviceResult searchDeviceWithUuid(String identifier,
            int cycle) {
        String logStr = "searchDeviceWithUuid() ";
        Logger.info(TAG, logStr + "start");
        SearchDeviceResult result = native_searchDeviceWithUuid(identifier, cycle, 1);
        Logger.info(TAG, logStr + "end");
        return result;
    }

    public synchronized SearchDeviceResult searchNrcDeviceWithUuid(String identifier,
            int cycle) {
        String logStr = "searchDeviceWithUuid() ";
        Logger.info(TAG, logStr + "start");
        // Makes the same native call with the same target 0 as singleMSearchWithUuid. The two
        // methods differ only in their log text.
        SearchDeviceResult result = native_searchDeviceWithUuid(identifier, cycle, 0);
        Logger.info(TAG, logStr + "end");
        return result;
    }

    public synchronized SearchDeviceResult singleMSearchWithUuid(String identifier,
            int cycle) {
        String logStr = "singleMSearchWithUuid() ";
        Logger.info(TAG, logStr + "start");
        SearchDeviceResult result = native_searchDeviceWithUuid(identifier, cycle, 0);
        Logger.info(TAG, logStr + "end");
        return result;
    }
    
    public synchronized int setDmpSeek(int position) {
        String logStr = "setDmpSeek() ";
        Logger.info(TAG, logStr + "start");
        // The int position widens to long for VRDMPSEEK. The mode is DMP_PLAYER_SEEK_FLAG_TIME,
        // the same value setP2PSeek uses.
        int result = VRDMPSEEK(position, DMP_PLAYER_SEEK_FLAG_TIME);
        Logger.info(TAG, logStr + "end");
        return result;
    }

    public synchronized int setDmpRelease() {
        String logStr = "setDmpRelease() ";
        Logger.info(TAG, logStr + "start");
        // Calls VRDMPSTOPTHREADS. setDmpStop calls VRDMPSTOP and terminateDmp calls VRDMPEND, so
        // release, stop and termination are three separate native steps that callers sequence
        // themselves.
        int result = VRDMPSTOPTHREADS();
        Logger.info(TAG, logStr + "end");
        return result;
    }
    
    public synchronized int setDmpStop() {
        String logStr = "setDmpStop() ";
        Logger.info(TAG, logStr + "start");
        int result = VRDMPSTOP();
        Logger.info(TAG, logStr + "end");
        return result;
    }

    public synchronized int setDocumentRoot(String dlnaDocumentRoot) {
        String logStr = "setDocumentRoot() ";
        Logger.info(TAG, logStr + "start");
        // The path string goes to native code exactly as given. No directory is created here,
        // unlike init and initUpnp.
        int result = VRDMPSETDOCUMENTROOT(dlnaDocumentRoot);
        Logger.info(TAG, logStr + "end");
        return result;
    }

    public synchronized int setDmpPort(int port) {
        String logStr = "setDmpPort() ";
        Logger.info(TAG, logStr + "start");
        int result = VRDMPSETPORT(port);
        Logger.info(TAG, logStr + "end");
        return result;
    }
    
    public synchronized int setDmpDataSource(String path) {
        String logStr = "setDmpDataSource() ";
        Logger.info(TAG, logStr + "start");
        // The resume point is null, so content set through this wrapper carries no resume position
        // into VRDMPSETPLAYCONTENT.
        int result = VRDMPSETPLAYCONTENT(path,null);
        Logger.info(TAG, logStr + "end");
        return result;
    }
    
    public synchronized int setDmpPlaylistFileName(String playlistFileName) {
        String logStr = "setDmpPlaylistFileName() ";
        Logger.info(TAG, logStr + "start");
        int result = VRDMPSETPLAYLISTFILENAME(playlistFileName);
        Logger.info(TAG, logStr + "end");
        return result;
    }
    
    public synchronized int initDmp(int port) {
        String logStr = "initDmp() ";
        Logger.info(TAG, logStr + "start");
        // The port is forwarded unchanged. The DMP port can also be changed afterwards through
        // setDmpPort, which calls VRDMPSETPORT.
        int result = VRDMPINIT(port);
        Logger.info(TAG, logStr + "end");
        return result;
    }
    
    public synchronized int terminateDmp() {
        String logStr = "terminateDmp() ";
        Logger.info(TAG, logStr + "start");
        int result = VRDMPEND();
        Logger.info(TAG, logStr + "end");
        return result;
    }
    
    /**
     * Not synchronized, like most renderer-control wrappers. dmcSetVolume, dmcGet*, dmcPause,
     * dmcPlay, dmcSeek, dmcStop, setServer, the mute methods and setDmcDataSource can run on other
     * threads while initDmc or terminateDmc holds the instance monitor.
     */
    public int dmcSetVolume(int instanceId, String channel, int desiredvolume) {
        String logStr = "dmcSetVolume() ";
        Logger.info(TAG, logStr + "start");
        int result = VRDMCSETVOLUME(instanceId,channel,desiredvolume);
        // Unlike the synchronized wrappers, the renderer-control methods append the native result
        // to the end log line.
        Logger.info(TAG, logStr + "end " + result);
        return result;
        
    }
    
    public int dmcGetVolume(int instanceId, String channel) {
        String logStr = "dmcGetVolume() ";
        Logger.info(TAG, logStr + "start");
        // The volume or status comes straight from VRDMCGETVOLUME. Any distinction between the two
        // is left to the caller.
        int result = VRDMCGETVOLUME(instanceId,channel);
        Logger.info(TAG, logStr + "end " + result);
        return result;
    }
    
    public int dmcGetPositionInfo(int instanceId, int transportId, DmcPositionInfoRes dmcPositionInfoRes) {
        String logStr = "dmcGetPositionInfo() ";
        Logger.info(TAG, logStr + "start");
        // The caller's DmcPositionInfoRes is handed to native code. The int transportId widens to
        // the native long parameter.
        int result = VRDMCGETPOSITIONINFO(instanceId,transportId,dmcPositionInfoRes);
        Logger.info(TAG, logStr + "end " + result);
        return result;
    }
    
    public int dmcGetMediaInfo(int instanceId, int transportId, DmcMediaInfoRes infoRes) {
        String logStr = "dmcGetMediaInfo() ";
        Logger.info(TAG, logStr + "start");
        int result = VRDMCGETMEDIAINFO(instanceId,transportId,infoRes);
        Logger.info(TAG, logStr + "end " + result);
        return result;
    }
    
    public int dmcPause(int instanceId, int transportId) {
        String logStr = "dmcPause() ";
        Logger.info(TAG, logStr + "start");
        int result = VRDMCPAUSE(instanceId,transportId);
        Logger.info(TAG, logStr + "end " + result);
        return result;
    }
    
    public int dmcPlay(int instanceId, int transportId) {
        String logStr = "dmcPlay() ";
        Logger.info(TAG, logStr + "start");
        // The speed is fixed at the string "1", so this method cannot request any other playback
        // rate.
        int result = VRDMCPLAY(instanceId,transportId,"1");
        Logger.info(TAG, logStr + "end " + result);
        return result;
    }
    
    public int dmcSeek(int instanceId, int transportId, String unit, String target) {
        String logStr = "dmcSeek() ";
        Logger.info(TAG, logStr + "start");
        // unit and target pass through as strings, so their formatting is up to the caller.
        int result = VRDMCSEEK(instanceId,transportId,unit,target);
        Logger.info(TAG, "VRDMCSEEK() end " + result);
        return result;
    }
    
    public int dmcStop(int instanceId, int transportId) {
        String logStr = "dmcStop() ";
        Logger.info(TAG, logStr + "start");
        int result = VRDMCSTOP(instanceId,transportId);
        Logger.info(TAG, logStr + "end " + result);
        return result;
    }
    
    public int setServer(String serverUuid) {
        String logStr = "setServer() ";
        Logger.info(TAG, logStr + "start");
        // Adds the "uuid:" prefix, so callers pass the bare id. For example "1234" is sent as
        // "uuid:1234". A null id becomes "uuid:null" through string concatenation instead of
        // throwing.
        int result = VRDMCSETCONNECTSERVER("uuid:"+serverUuid);
        Logger.info(TAG, logStr + "end " + result);
        return result;
    }
    
    /**
     * Builds the same "uuid:" prefix as setServer, but this method is synchronized while setServer
     * is not.
     */
    public synchronized int setRenderer(String  rendererUuid) {
        String logStr = "setRenderer() ";
        Logger.info(TAG, logStr + "start");
        int result = VRDMCSETCONNECTRNDERER("uuid:"+rendererUuid);
        Logger.info(TAG, logStr + "end " + result);
        return result;
    }
    
    public int dmcSetMute(int instanceId, String channel, int desiredmute) {
        String logStr = "dmcSetMute() ";
        Logger.info(TAG, logStr + "start");
        // The mute value is an int, forwarded unchanged to VRDMCSETMUTE.
        int result = VRDMCSETMUTE(instanceId,channel,desiredmute);
        Logger.info(TAG, logStr + "end " + result);
        return result;
        
    }
    
    public int dmcGetMute(int instanceId, String  channel) {
        String logStr = "dmcGetMute() ";
        Logger.info(TAG, logStr + "start");
        int result = VRDMCGETMUTE(instanceId,channel);
        Logger.info(TAG, logStr + "end " + result);
        return result;
    }
    
    public int setDmcDataSource(int instanceId,  int currentUriMetaData,String currentUri,String title) {
        String logStr = "setDmcDataSource() ";
        Logger.info(TAG, logStr + "start");
        // instanceId, the int metadata argument, the URI and the title are all forwarded in order,
        // with no checks on the Java side.
        int result = VRDMCSETAVTRANSPORTURI(instanceId,currentUriMetaData,currentUri,title);
        Logger.info(TAG, logStr + "end " + result);
        return result;
        
    }
    
    public synchronized int initDmc(int port) {
        String logStr = "initDmc() ";
        Logger.info(TAG, logStr + "start");
        // Synchronized, while the dmc* calls that use the renderer are not. Initialization and
        // termination are therefore not ordered against those calls by this class.
        int result = VRDMCINIT(port);
        Logger.info(TAG, logStr + "end " + result);
        return result;
    }
    
    public synchronized int terminateDmc() {
        String logStr = "terminateDmc() ";
        Logger.info(TAG, logStr + "start");
        int result = VRDMCTERMINATE();
        Logger.info(TAG, logStr + "end " + result);
        return result;
    }
    
    public synchronized int updateResumePoint(String identifier, String resumePoint, String duration) {
        String logStr = "updateResumePoint() ";
        Logger.info(TAG, logStr + "start");
        // The identifier, position and duration strings go to VRUPDATERESUMEPOINT unparsed.
        // getResumePoint reads values back through VRGETRESUMEPOINT.
        int result = VRUPDATERESUMEPOINT(identifier,resumePoint,duration);
        Logger.info(TAG, logStr + "end");
        return result;
    }
    
    public synchronized String getResumePoint(String identifier, String path) {
        String logStr = "getResumePoint() ";
        Logger.info(TAG, logStr + "start");
        String result = VRGETRESUMEPOINT(identifier,path);
        Logger.info(TAG, logStr + "end");
        return result;
    }
    
    public synchronized void getFoundUuidList(int count, String[] uuidlist) {
        String logStr = "getFoundUuidList() ";
        Logger.info(TAG, logStr + "start");
        // count goes in the native devicetype argument, and uuidlist is the array the native side
        // can write into. The caller allocates it, so its length is fixed before the call.
        VRGETUUIDDATA(count, uuidlist);
        Logger.info(TAG, logStr + "end");
        return ;
    }
    
    public String getSubscribeEventUrl(String name) {
        String logStr = "getSubscribeEventUrl() ";
        Logger.info(TAG, logStr + "start");
        // Not synchronized, unlike getDDD. The returned URL is logged in full at info level.
        String result = VRGETEVENTSUBURL(name);
        Logger.info(TAG, logStr + "end " + result);
        return result;
    }
    
    public String getSubscribeEventServiceTypeUrl(String uuid, String serviceType) {
        String logStr = "getSubscribeEventServiceTypeUrl() ";
        Logger.info(TAG, logStr + "start");
        String result = VRGETSERVICELISTEVENTSUBURL(uuid,serviceType);
        Logger.info(TAG, logStr + "end " + result);
        return result;
    }

    public int startSubscribeEvent(String uuid, String serviceType) {
        Logger.debug(TAG, "startSubscribeEvent start");
        // Logs at debug level and takes no lock, unlike the synchronized startEventMonitor path.
        int result = native_startSubscribe(uuid, serviceType);
        Logger.debug(TAG, "startSubscribeEvent end " + result);
        return result;
    }

    public int stopSubscribeEvent(String uuid) {
        Logger.debug(TAG, "stopSubscribeEvent start");
        native_stopSubscribe(uuid);
        Logger.debug(TAG, "stopSubscribeEvent end ");
        // native_stopSubscribe returns nothing, so this method reports 0 whatever the native side
        // did.
        return 0;
    }
    
    public synchronized int getSocketPort(int port) {
        String logStr = "getSocketPort() ";
        Logger.info(TAG, logStr + "start");
        // The int argument goes to VRGETPORT and that function's int comes back.
        int result = VRGETPORT(port);
        Logger.info(TAG, logStr + "end");
        return result;
    }

    public String getCtrlUrl(String ddd) {
        // Takes no lock and logs nothing. The string comes straight from VRGETCONTROLURL.
        return VRGETCONTROLURL(ddd);
    }
    
    public String encrypt(String arg) {
        // Passes ENCODE (0) as the mode. decrypt is the same call with DECODE (1).
        return VRENCDEC(ENCODE, arg);
    }
    
    public String decrypt(String arg) {
        return VRENCDEC(DECODE, arg);
    }
    
    public synchronized String getDDD(String arg) {
        String logStr = "getDDD() ";
        Logger.info(TAG, logStr + "start");
        // The string from VRGETVENDORPROTOCOL is returned without being logged or changed.
        String result = VRGETVENDORPROTOCOL(arg);
        Logger.info(TAG, logStr + "end");
        return result;
    }

    public int getIpAddress(String name) {
        String logStr = "getIpAddress() ";
        Logger.info(TAG, logStr + "start");
        // Not synchronized. The int from VRGETVENDORIPADDR is returned without conversion to a
        // dotted string, unlike the addresses in p2p_connect_cb.
        int result = VRGETVENDORIPADDR(name);
        Logger.info(TAG, logStr + "end");
        return result;
    }
    
    /**
     * Called from native code. JNI finds it by name and parameter types, so renaming it or
     * changing its signature breaks dispatch. The same holds for every private static callback
     * below. Only the three names checked here are published; any other name is dropped silently.
     * A null callback name throws. The event type is always 1, and the code and body come from
     * extra and body.
     */
    private static void native_notify_callback(String callback,int extra, String body, int arg2) {
        Logger.debug(TAG, "native_notify_callback = " + body);
        IntHolder intHolder;
        // Both branches build identical DmcEvent objects, so "dmr_transport_state", "dmr_volume"
        // and "nrc" differ only in the name stored on the event.
        if (callback.equals("dmr_transport_state") ||
                callback.equals("dmr_volume")) {
            intHolder = new DmcEvent();
            intHolder.setValue(1);
            ((DmcEvent) intHolder).setName(callback);
            ((DmcEvent) intHolder).setCode(extra);
            ((DmcEvent) intHolder).setBody(body);
            
        } else if (callback.equals("nrc")) {
            intHolder = new DmcEvent();
            intHolder.setValue(1);
            ((DmcEvent) intHolder).setName(callback);
            ((DmcEvent) intHolder).setCode(extra);
            ((DmcEvent) intHolder).setBody(body);
        
        } else {
            // Returning here before publishing keeps intHolder from being used unassigned, which
            // the compiler would otherwise reject.
            return;
        }
        // Published with result 0 whatever extra or arg2 held.
        CallbackManager.getInstance().publishCallback(0, intHolder);
    }


    /**
     * Finalize events are DmcEvent objects with type 2. The native ret becomes the publish result,
     * not a field on the event.
     */
    private static void native_finalize_callback(String type, int ret) {
        Logger.debug(TAG, "native_finalize_callback = " + type + " " + ret);
        DmcEvent intHolder = new DmcEvent();
        intHolder.setValue(2);
        intHolder.setName(type);
        // Not synchronized and holding no lock, so finalize events can be published at the same
        // time as other callbacks.
        CallbackManager.getInstance().publishCallback(ret, intHolder);
    }

    /**
     * Static synchronized plus LOCK_P2P_PLAYER, so it waits for the class monitor and for any P2P
     * player call. For example, eventType 0 with retry_count 3 and retry_interval 5 publishes
     * result 0 with a config of value 1, timeout 5 and count 3.
     */
    private static synchronized void notify_dmp_callback(int eventType, int errorType, int retry_count, int retry_interval) {
        synchronized (LOCK_P2P_PLAYER) {
            String logStr = "notify_dmp_callback() ";
            Logger.info(TAG, logStr + "start");
            // The ERR branch ignores errorType and publishes for every error.
            if ((eventType == DLNA_PLAYER_CALLBACK_TYPE_ERR)) {
                DmpRetryConfig retryConfig = new DmpRetryConfig();
                retryConfig.setValue(1);
                retryConfig.setTimeoutSeconds(retry_interval);
                retryConfig.setRetryCount(retry_count);
                CallbackManager.getInstance().publishCallback(0, retryConfig);
            } else if ((eventType == DLNA_PLAYER_CALLBACK_TYPE_INFO) && (errorType == -3)) {
                DmpRetryConfig retryConfig = new DmpRetryConfig();
                retryConfig.setValue(129);
                retryConfig.setTimeoutSeconds(retry_interval);
                retryConfig.setRetryCount(retry_count);
                CallbackManager.getInstance().publishCallback(1, retryConfig);
            }
            Logger.info(TAG, logStr + "end");
        }
    }
    
    /**
     * Arguments map by position: key goes to assetPath, cert to extenalStoragePath, ddd_url, port
     * and retry_count pass straight through, and isHttpHeadSupported goes to logEnable.
     */
    public synchronized int setPlayerParams(String key,
            String cert,
            String ddd_url,
            int port,
            int retry_count,
            boolean isHttpHeadSupported) {
        String logStr = "setPlayerParams() ";
        Logger.info(TAG, logStr + "start");
        int result = native_dmp_set_player_params(key, cert, ddd_url, port, retry_count, isHttpHeadSupported);
        Logger.info(TAG, logStr + "end");
        return result;
    }
    
    public synchronized int isPreparedDmp() {
        String logStr = "isPreparedDmp() ";
        Logger.info(TAG, logStr + "start");
        // Returns the native readiness value as an int without turning it into a boolean.
        int result = native_dmp_is_prepared();
        Logger.info(TAG, logStr + "end");
        return result;
    }
    
    public synchronized int setDmpPause() {
        String logStr = "setDmpPause() ";
        Logger.info(TAG, logStr + "start");
        // setDmpPause and setDmpUnPause use native_dmp_* functions, while seek and stop use the
        // VRDMP* family.
        int result = native_dmp_pause();
        Logger.info(TAG, logStr + "end");
        return result;
    }
    
    public synchronized int setDmpUnPause() {
        String logStr = "setDmpPause() ";
        Logger.info(TAG, logStr + "start");
        int result = native_dmp_unpause();
        Logger.info(TAG, logStr + "end"); 
        return result;
    }

    public DLNAConnect(Context context) {
        // The four libraries load in this order before the Context is stored. A missing library
        // throws UnsatisfiedLinkError and construction fails. Repeated loads of the same name in
        // the same class loader are ignored, so creating a second instance does not reload them.
        System.loadLibrary("p2p-wrapper-shared");
        System.loadLibrary("diptrs");
        System.loadLibrary("tvconnect");
        System.loadLibrary("wrapper-main");

        mContext = context;
    }

    /**
     * Takes no lock. nResult's initial 0 is always replaced by the native result. The caller's
     * HttpGetResponse is handed to native_http_get as is.
     */
    public int http_get(String path,
                        String ip,
                        int port,
                        HttpGetResponse responder) {
        int nResult = 0;
        Logger.debug(TAG, "http_get() start");
        nResult = native_http_get(path, ip, port, responder);
        Logger.debug(TAG, "http_get() end ret = " + nResult);
        return nResult;
    }

    public synchronized int initUpnp(byte[] access) {
        String logStr = "initUpnp() ";
        Logger.info(TAG, logStr + "start");
        // The UPnP database directory is the files directory plus "/upnpdb". mkdir creates only
        // that last level, and its result is ignored like in init.
        String rootDir = mContext.getFilesDir().getPath() + "/upnpdb";
        new File(rootDir).mkdir();
        int result = native_initUpnp(rootDir, access);
        Logger.info(TAG, logStr + "end");
        return result;
    }
    public synchronized void terminateUpnp() {
        String logStr = "terminateUpnp() ";
        Logger.info(TAG, logStr + "start");
        // Returns no status, mirroring terminate.
        native_terminateUpnp();
        Logger.info(TAG, logStr + "end");
    }

    public int getDmpDebugInfo(DmpDebugInfo info) {
        // Takes no lock and does no logging, so it can be called while another thread holds the
        // instance monitor.
        return native_dmp_get_debug_info(info);
    }

    /**
     * Arguments map by position: time goes to file_name and base_url to proxy.
     */
    public synchronized byte[] getThumbnailData(int player_no,
            String identifier,
            int duration,
            String time,
            String base_url) {
        String logStr = "getThumbnailData() ";
        Logger.info(TAG, logStr + "start");
        byte[] result ;
        // Player 0 runs under the instance monitor only. Any other player number also takes
        // LOCK_P2P_CONNECT, so that thumbnail waits for P2P init, connect, disconnect and their
        // callbacks, and they in turn wait for it.
        if ( player_no == 0 ) {
            result = native_create_thumbnail(
                    player_no, identifier, duration, time, base_url);
        } else {
            synchronized(LOCK_P2P_CONNECT) {
                result = native_create_thumbnail(
                        player_no, identifier, duration, time, base_url);
            }
        }
        Logger.info(TAG, logStr + "end");
        return result;
    }

    /**
     * Not synchronized, so it does not wait for the instance monitor that getThumbnailData holds
     * for the whole native call.
     */
    public int cancelGetThumbnailData() {
        String logStr = "cancelGetThumbnailData() ";
        Logger.info(TAG, logStr + "start");
        int result = native_cancel_create_thumbnail();
        Logger.info(TAG, logStr + "end");
        return result;
    }


    /**
     * Not synchronized, so cancelDownloadContent and getDownloadProgress can run from other
     * threads while it is in progress. Arguments map by position: path to proxy, base_url to uuid,
     * port to proxy_port and document_root to upnp_proxy.
     */
    public int downloadContent(String path,
            String  base_url,
            String save_dir,
            int type,
            int index,
            String file_name,
            int port,
            String document_root,
            String id,
            String protocol) {
        String logStr = "downloadContent() ";
        Logger.info(TAG, logStr + "start");
        int result = native_download_content(
                path, base_url, save_dir, type, index, file_name,
                port, document_root, id, protocol);
        Logger.info(TAG, logStr + "end");
        return result;
    }

    public int cancelDownloadContent() {
        String logStr = "getDownloadProgress() ";
        Logger.info(TAG, logStr + "start");
        // Takes no lock, so it can be issued while downloadContent is still running.
        int result =  native_cancel_download_content();
        Logger.info(TAG, logStr + "end");
        return result;
    }

    public int getDownloadProgress() {
        String logStr = "getDownloadProgress() ";
        Logger.info(TAG, logStr + "start");
        // The progress value comes straight from native code. Its range is whatever
        // native_get_download_progress returns.
        int result =  native_get_download_progress();
        Logger.info(TAG, logStr + "end");
        return result;
    }
    
    public synchronized int dtcp_init(byte[] public_key, byte[] private_key) {
        String logStr = "dtcp_init() ";
        Logger.info(TAG, logStr + "start");
        // The third native argument is private_key.length, so a null private_key throws
        // NullPointerException before native code runs.
        int result =  native_DTCP_init(public_key, private_key, private_key.length);
        Logger.info(TAG, logStr + "start");
        return result;
    }

    public synchronized int dtcp_open(String sock_path, int sock_port) {
        String logStr = "dtcp_open() ";
        Logger.info(TAG, logStr + "start");
        // The open flag is fixed at zero. dtcp_close and dtcp_setRaDevice take their flag from the
        // caller as an int.
        int result =  native_DTCP_open(sock_path, sock_port, (byte)0x00);
        Logger.info(TAG, logStr + "end");
        return result;
    }
    public synchronized int dtcp_close(int dtcp_flag) {
        String logStr = "dtcp_close() ";
        Logger.info(TAG, logStr + "start");
        int result = native_DTCP_close(dtcp_flag);
        Logger.info(TAG, logStr + "end");
        return result;
    }
    
    public synchronized int dtcp_finish() {
        String logStr = "dtcp_finish() ";
        Logger.info(TAG, logStr + "start");
        // A parameterless teardown called through the instance monitor. Pairing it with dtcp_init
        // is left to callers.
        int result =  native_DTCP_fin();
        Logger.info(TAG, logStr + "end");
        return result;
    }
    public synchronized int dtcp_setRaDevice(int dtcp_flag) {
        String logStr = "dtcp_setRaDevice() ";
        Logger.info(TAG, logStr + "start");
        // dtcp_flag is forwarded unchanged to native_DTCP_setRaDevice.
        int result =  native_DTCP_setRaDevice(dtcp_flag);
        Logger.info(TAG, logStr + "end");
        return result;
    }
   
    /**
     * Guarded by the instance monitor rather than by either P2P lock.
     */
    public synchronized int dtcp_p2p_open(String sock_path, int sock_port) {
        String logStr = "dtcp_p2p_open() ";
        Logger.info(TAG, logStr + "start");
        int result =  native_P2P_DTCP_open(sock_path, sock_port);
        Logger.info(TAG, logStr + "end");
        return result;
    }
    public synchronized int dtcp_p2p_close() {
        String logStr = "dtcp_p2p_close() ";
        Logger.info(TAG, logStr + "start");
        int result =  native_P2P_DTCP_close();
        Logger.info(TAG, logStr + "end");
        return result;
    }

    public synchronized int dtcp_dmp_open(String sock_path, int sock_port) {
        String logStr = "dtcp_dmp_open() ";
        Logger.info(TAG, logStr + "start");
        // The DMP variant of the open. Like the P2P variant, it takes only a socket path and port,
        // with no flag.
        int result =  native_DMP_DTCP_open(sock_path, sock_port);
        Logger.info(TAG, logStr + "end");
        return result;
    }
    public synchronized int dtcp_dmp_close() {
        String logStr = "dtcp_dmp_close() ";
        Logger.info(TAG, logStr + "start");
        int result =  native_DMP_DTCP_close();
        Logger.info(TAG, logStr + "end");
        return result;
    }
    
    
    /**
     * The socket port becomes the publish result, not a field on the event; the DtcpSession
     * carries only value 1. Static synchronized, so it shares the class monitor with the other
     * static synchronized callbacks.
     */
    private static synchronized void dtcp_callback(int sock_port) {
        String logStr = "dtcp_callback() ";
        Logger.info(TAG, logStr + "start");
        DtcpSession dtcpEvent = new DtcpSession();
        dtcpEvent.setValue(1);
        CallbackManager.getInstance().publishCallback(sock_port, dtcpEvent);
        Logger.info(TAG, logStr + "end");
    }
    
    private static void ssdp_callback(int msearch, String notify) {
        // Only msearch 1 is published, so the stored code is always 1. Other values are dropped
        // without logging.
        if (msearch == 1) {
            DeviceStatusEvent ssdpEvent = new DeviceStatusEvent();
            ssdpEvent.setValue(1);
            ssdpEvent.setCode(msearch);
            ssdpEvent.setBody(notify);
            CallbackManager.getInstance().publishCallback(0, ssdpEvent);
        }
    }
    
    /**
     * Synchronized with no logging. The int status comes straight from native code.
     */
    public synchronized int getEncryptSessionId(String uuid, String ctrl, String serviceType) {
        return VRGETENCRYPTSESSIONID(uuid,ctrl,serviceType);
    }
    
    /**
     * The NrcResponse is handed to native code together with the address. The port is a String
     * here, unlike the int ports used elsewhere.
     */
    public synchronized int displayPinCode( String ip, String port, NrcResponse response) {
        return VRDISPLAYPINCODE(ip,port,response);
    }
    
    public synchronized int requestAuth( String ip, String port, String password, NrcResponse response) {
        return VRREQUESTAUTH(ip,port,password,response);
    }
    
    public synchronized int resetEncInfo() {
        VRRESETENCINFO();
        // VRRESETENCINFO returns nothing, so this method always reports 0.
        return 0 ;
    }

    public int sendRemoteCtrlKey(String key, String value) {
        // No lock and no logging. key and value go to the name and path arguments of
        // VRREMOTECONTROLKEY.
        return VRREMOTECONTROLKEY(key,value);
    }
    
    /**
     * Holds only LOCK_P2P_CONNECT, not the class monitor, so it can run at the same time as static
     * synchronized callbacks such as dtcp_callback.
     */
    private static void p2p_connect_cb(
            int result,
            int sid,
            int hostip,
            int targetip,
            short hostport,
            short targetport) {
        synchronized(LOCK_P2P_CONNECT) {
            String logStr = "p2p_connect_cb() ";
            Logger.info(TAG, logStr + "start");
            P2pEvent p2pEvent = new P2pEvent();
            // Value 2 marks connect events. Disconnect uses 3, generic events 4 and init 1.
            p2pEvent.setValue(2);
            // On failure the code is the absolute value; for example result -7 gives code 7. Only
            // the handle is set, host and path stay unset, and the raw -7 is published.
            if (result != 1) {
                p2pEvent.setCode(java.lang.Math.abs(result));
                p2pEvent.setHandle(sid);
            } else {
                p2pEvent.setHandle(sid);
                // Convert the packed IPv4 addresses to dotted notation
                try {
                    ByteBuffer buff = ByteBuffer.allocate(4);
                    buff.putInt(hostip);
                    byte[] data = buff.array();
                    p2pEvent.setHost(
                            String.format(
                                    "%d.%d.%d.%d",
                                    (data[0] & 0xFF),
                                    (data[1] & 0xFF),
                                    (data[2] & 0xFF),
                                    (data[3] & 0xFF)));
                } catch (Exception e) {
                    // A formatting failure changes the published result from 1 to 0, while the
                    // handle already set stays on the event.
                    result = 0;
                }
                try {
                    // Same conversion for targetip, stored in the path field rather than host.
                    ByteBuffer buff = ByteBuffer.allocate(4);
                    buff.putInt(targetip);
                    byte[] data = buff.array();
                    p2pEvent.setPath(
                            String.format(
                                    "%d.%d.%d.%d",
                                    (data[0] & 0xFF),
                                    (data[1] & 0xFF),
                                    (data[2] & 0xFF),
                                    (data[3] & 0xFF)));
                } catch (Exception e) {
                    result = 0;
                }
            }
            // Published with the result after any rewrite to 0, plus the P2P delay constant.
            CallbackManager.getInstance().publishCallback(result, p2pEvent, P2P_CALLBACK_DELAY_MSEC);
            Logger.info(TAG, logStr + "end");
        }
    }
    
    /**
     * Locks the class monitor and LOCK_P2P_CONNECT. The handle is set whether or not result is 1,
     * and a failing result also sets the code to its absolute value.
     */
    private static synchronized void p2p_disconnect_cb(int result, int sid) {
        synchronized(LOCK_P2P_CONNECT) {
            String logStr = "p2p_disconnect_cb() ";
            Logger.info(TAG, logStr + "start");
            P2pEvent p2pEvent = new P2pEvent();
            p2pEvent.setValue(3);
            if (result != 1) {
                p2pEvent.setCode(java.lang.Math.abs(result));
            }
            p2pEvent.setHandle(sid);
            CallbackManager.getInstance().publishCallback(result, p2pEvent, P2P_CALLBACK_DELAY_MSEC);
            Logger.info(TAG, logStr + "end");
        }
    }

    private static synchronized void p2p_event_cb(int event, int result, int sid) {
        synchronized(LOCK_P2P_CONNECT) {
            String logStr = "p2p_event_cb() ";
            Logger.info(TAG, logStr + "start");
            P2pEvent p2pEvent = new P2pEvent();
            // Value 4 marks generic P2P events. The native event number goes into the status
            // field.
            p2pEvent.setValue(4);
            if (result != 1) {
                p2pEvent.setCode(java.lang.Math.abs(result));
            }
            p2pEvent.setStatus(event);
            CallbackManager.getInstance().publishCallback(result, p2pEvent, P2P_CALLBACK_DELAY_MSEC);
            Logger.info(TAG, logStr + "end");
        }
    }

    private static synchronized void p2p_set_sid_cb(int sid, String conn) {
        synchronized(LOCK_P2P_CONNECT) {
            // Holding the class monitor and LOCK_P2P_CONNECT means this assignment cannot
            // interleave with initP2P, connectP2P, disconnectP2P or the other P2P callbacks.
            P2pManager.assignConnectionId(sid, conn);
        }
    }

    /**
     * Not static synchronized, and published without the delay constant, unlike the connect,
     * disconnect and event callbacks.
     */
    private static void p2p_init_cb(int result, int sid) {
        synchronized(LOCK_P2P_CONNECT) {
            String logStr = "p2p_init_cb() ";
            Logger.info(TAG, logStr + "start");
            P2pEvent p2pEvent = new P2pEvent();
            p2pEvent.setValue(1);
            if (result != 1) {
                p2pEvent.setCode(java.lang.Math.abs(result));
            }
            CallbackManager.getInstance().publishCallback(result, p2pEvent);
            Logger.info(TAG, logStr + "end");
        }
    }
    
    /**
     * Fields map by position: mac_addr goes to path, dir to session, id to host and path to token.
     * Code becomes status, and the publish result is always 0.
     */
    private static synchronized void notify_event_callback(String url,
        int code,
        String mac_addr,
        String dir,
        String id,
        String path) {
        String logStr = "notify_event_callback() ";
        Logger.info(TAG, logStr + "start");
        StreamParams strParamEvent = new StreamParams();
        strParamEvent.setValue(1);
        strParamEvent.setStatus(code);
        strParamEvent.setUrl(url);
        strParamEvent.setPath(mac_addr);
        strParamEvent.setSession(dir);
        strParamEvent.setHost(id);
        strParamEvent.setToken(path);
        CallbackManager.getInstance().publishCallback(0, strParamEvent);
        Logger.info(TAG, logStr + "end");
    }

    public int initP2P(String password, String cert, int certLength, byte[] assetPath, String nickname) {
        synchronized(LOCK_P2P_CONNECT) {
            String logStr = "initP2P() ";
            Logger.info(TAG, logStr + "start");
            // The password is encoded with the platform default charset, then Base64-encoded with
            // NO_WRAP so no line breaks are added. The cert bytes pass raw, with certLength taken
            // from the caller rather than from their length. The two SslKeyStoreFactory values
            // fill the externalStorage and rootdir slots, and logging is fixed at false.
            int result = native_p2p_init(
                    Base64.encode(password.getBytes(), Base64.NO_WRAP),
                    cert.getBytes(),
                    certLength,
                    assetPath,
                    ssl.SslKeyStoreFactory.getNotice(),
                    ssl.SslKeyStoreFactory.getPassword(),
                    false,
                    nickname,  mContext.getAssets());
            Logger.info(TAG, logStr + "end");
            return result;
        }
    }

    public int connectP2P(
            String my_name,
            String name,
            int my_id,
            boolean relay,
            int type) {
        synchronized(LOCK_P2P_CONNECT) {
            String logStr = "connectP2P() ";
            Logger.info(TAG, logStr + "start");
            // Arguments map by position: my_name's bytes go in the native name slot, name's bytes
            // in the password slot, a fixed 0 in my_id, my_id in target_id, and type in index.
            int result = native_p2p_p2p_connect(my_name.getBytes(),
                    name.getBytes(), 0, my_id, relay, type);
            Logger.info(TAG, logStr + "end");
            return result;
        }
    }
    
    public int disconnectP2P(int sid) {
        synchronized(LOCK_P2P_CONNECT) {
            String logStr = "disconnectP2P() ";
            Logger.info(TAG, logStr + "start");
            // Runs under LOCK_P2P_CONNECT, so it waits for any connect callback being published
            // and cannot overlap connectP2P.
            int result = native_p2p_p2p_disconnect(sid);
            Logger.info(TAG, logStr + "end");
            return result;
        }
    }
    
    public int setP2PPlayerParams(
            String uri,
            int timeout,
            int frequency,
            boolean isHttpHeadSupported) {
        // Every P2P player method below holds LOCK_P2P_PLAYER for the whole native call, so player
        // calls from different threads run one at a time.
        synchronized(LOCK_P2P_PLAYER) {
            String logStr = "setP2PPlayerParams() ";
            Logger.info(TAG, logStr + "start");
            int result = native_p2p_set_player_params(
                    uri, timeout, frequency, isHttpHeadSupported);
            Logger.info(TAG, logStr + "end");
            return result;
        }
    }

    public int isPreparedP2P() {
        synchronized(LOCK_P2P_PLAYER) {
            String logStr = "isPreparedP2P() ";
            Logger.info(TAG, logStr + "start");
            // Same readiness pattern as isPreparedDmp, but under LOCK_P2P_PLAYER instead of the
            // instance monitor.
            int result = native_p2p_is_prepared();
            Logger.info(TAG, logStr + "end");
            return result;
        }
    }

    public int setP2PDataSource(String url) {
        synchronized(LOCK_P2P_PLAYER) {
            String logStr = "setP2PDataSource() ";
            Logger.info(TAG, logStr + "start");
            int result = native_p2p_set_play_content(url);
            Logger.info(TAG, logStr + "end");
            return result;
        }
    }

    public int setP2PPlaylistFileName(String playlistFileName) {
        synchronized(LOCK_P2P_PLAYER) {
            String logStr = "setP2PPlaylistFileName() ";
            Logger.info(TAG, logStr + "start");
            int result = native_p2p_set_playlistFileName(playlistFileName);
            Logger.info(TAG, logStr + "end");
            return result;
        }

    }

    public int setP2PDocumentRoot(String documentRoot) {
        synchronized(LOCK_P2P_PLAYER) {
            String logStr = "setP2PDocumentRoot() ";
            Logger.info(TAG, logStr + "start");
            int result = native_p2p_set_playerDocumentRootParam(documentRoot);
            Logger.info(TAG, logStr + "end");
            return result;
        }
    }

    public int setP2PStop() {
        synchronized(LOCK_P2P_PLAYER) {
            String logStr = "setP2PStop() ";
            Logger.info(TAG, logStr + "start");
            int result = native_p2p_player_stop();
            Logger.info(TAG, logStr + "end");
            return result;
        }
    }

    public int setP2PSeek(long position) {
        synchronized(LOCK_P2P_PLAYER) {
            String logStr = "setP2PSeek() ";
            Logger.info(TAG, logStr + "start");
            // Uses the same time-mode flag as setDmpSeek and passes the long position without
            // narrowing.
            int result = native_p2p_player_seek(position, DMP_PLAYER_SEEK_FLAG_TIME);
            Logger.info(TAG, logStr + "end");
            return result;
        }
    }

    public int setP2PPause() {
        synchronized(LOCK_P2P_PLAYER) {
            String logStr = "setP2PPause() ";
            Logger.info(TAG, logStr + "start");
            int result = native_p2p_player_pause();
            Logger.info(TAG, logStr + "end");
            return result;
        }
    }

    public int setP2PUnPause() {
        synchronized(LOCK_P2P_PLAYER) {
            String logStr = "setP2UnPPause() ";
            Logger.info(TAG, logStr + "start");
            int result = native_p2p_player_unpause();
            Logger.info(TAG, "setP2PUnPause() end");
            return result;
        }
    }

    public int setP2PPort(int port) {
        synchronized(LOCK_P2P_PLAYER) {
            String logStr = "setP2PPort() ";
            Logger.info(TAG, logStr + "start");
            int result = native_p2p_set_playerPortParam(port);
            Logger.info(TAG, logStr + "end");
            return result;
        }
    }

    public int setP2PRelease() {
        synchronized(LOCK_P2P_PLAYER) {
            String logStr = "setP2PRelease() ";
            Logger.info(TAG, logStr + "start");
            // Stops the player's threads only. destroyP2PPlayer is the separate call that deletes
            // the player created by createP2PPlayer.
            int result = native_p2p_player_stop_threads();
            Logger.info(TAG, logStr + "end");
            return result;
        }
    }

    public int createP2PPlayer() {
        synchronized(LOCK_P2P_PLAYER) {
            String logStr = "createP2PPlayer() ";
            Logger.info(TAG, logStr + "start");
            // Creation and deletion share LOCK_P2P_PLAYER with the setters, so no setter can run
            // in the middle of createP2PPlayer or destroyP2PPlayer.
            int result = native_p2p_create_player();
            Logger.info(TAG, logStr + "end");
            return result;
        }
    }

    public int destroyP2PPlayer() {
        synchronized(LOCK_P2P_PLAYER) {
            String logStr = "destroyP2PPlayer() ";
            Logger.info(TAG, logStr + "start");
            int result = native_p2p_delete_player();
            Logger.info(TAG, logStr + "end");
            return result;
        }

    }

    public int getP2PDebugInfo(DmpDebugInfo info) {
        // Takes neither P2P lock, so it can read debug info while a P2P player call holds
        // LOCK_P2P_PLAYER.
        return native_p2p_get_debug_info(info);
    }

}

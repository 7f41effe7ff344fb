/*
 * Drives a DTCP session by building one DtcpRequest per call, giving it a numeric state code and
 * that call's parameters, and returning what execute() yields. A busy flag marks that an open, a
 * download or a thumbnail fetch holds the session. A finish() made while busy only records
 * cancelPending, and the method that later clears busy calls finish() again so the shutdown runs
 * then. A successful open leaves busy set until a close clears it, and initialize and
 * initializeDefault reset both flags.
 */
package app.cylalia;

import android.content.Context;

import com.zennolor.avc.diga.main.MOJApplication;

public class DtcpClient {
    /**
     * True while an operation holds the session; it is read and written only under this object's
     * monitor.
     */
    private boolean busy = false;
    /**
     * Set by finish() when it has to defer; cleared only by initialize and initializeDefault.
     */
    private boolean cancelPending = false;
    private Context context;

    public DtcpClient(Context context) {
        this.context = context;
    }

    /**
     * Sends state 14 without taking the monitor or touching busy, so it can be issued while
     * downloadContent is still running on another thread.
     */
    public int cancelDownload() {
        int result;
        DtcpRequest request = new DtcpRequest(this.context);
        request.setState(14);

        result = request.execute();

        return result;
    }

    public int cancelThumbnail() {
        int result;
        DtcpRequest request = new DtcpRequest(this.context);
        request.setState(12);

        result = request.execute();

        return result;
    }

    public int closeDtcp(int handle) {
        int result;
        DtcpRequest request = new DtcpRequest(this.context);
        request.setHandle(handle);
        request.setState(4);

        result = request.execute();

        // busy is cleared before finish() so that a deferred finish now sees the session idle and
        // really sends state 2 instead of deferring again. finish() re-enters this same monitor,
        // which Java permits.
        synchronized (this) {
            this.busy = false;

            if (this.cancelPending) {
                this.finish();
            }
        }

        return result;
    }

    public int closeDmp() {
        int result;
        DtcpRequest request = new DtcpRequest(this.context);
        request.setState(7);

        result = request.execute();

        synchronized (this) {
            this.busy = false;

            if (this.cancelPending) {
                this.finish();
            }
        }

        return result;
    }

    public int closeP2p() {
        int result;
        DtcpRequest request = new DtcpRequest(this.context);
        request.setState(9);

        result = request.execute();

        synchronized (this) {
            this.busy = false;

            if (this.cancelPending) {
                this.finish();
            }
        }

        return result;
    }

    /**
     * Holds busy for the whole transfer. port must be a decimal string, since Integer.valueOf
     * throws NumberFormatException otherwise.
     */
    public int downloadContent(String contentUrl, String folderId, String fileName, int mediaType, int startOffset, String host, String port, String filePath, String extraInfo, String authToken) {
        int result;
        synchronized (this) {
            this.busy = true;
        }

        DtcpRequest request = new DtcpRequest(this.context);
        request.setState(13);
        request.setContentUrl(contentUrl);
        request.setFolderId(folderId);
        request.setFileName(fileName);
        request.setMediaType(mediaType);
        request.setStartOffset(startOffset);
        request.setHost(host);
        request.setPort(Integer.valueOf(port));
        request.setFilePath(filePath);
        request.setExtraInfo(extraInfo);
        request.setAuthToken(authToken);

        result = request.execute();

        synchronized (this) {
            this.busy = false;

            if (this.cancelPending) {
                this.finish();
            }
        }

        return result;
    }

    public int getDownloadProgress() {
        int result;
        DtcpRequest request = new DtcpRequest(this.context);
        request.setState(15);

        result = request.execute();

        return result;
    }

    /**
     * Returns the bytes that state 11 stored on the request; execute()'s result is ignored because
     * that state always reports 0.
     */
    public byte[] getThumbnailData(int contentIndex, String host, String port, String contentUrl, String filePath) {
        byte[] data;
        synchronized (this) {
            this.busy = true;
        }

        DtcpRequest request = new DtcpRequest(this.context);
        request.setState(11);
        request.setContentIndex(contentIndex);
        request.setHost(host);
        request.setPort(Integer.valueOf(port));
        request.setContentUrl(contentUrl);
        request.setFilePath(filePath);

        request.execute();

        data = request.getThumbnailData();

        synchronized (this) {
            this.busy = false;

            if (this.cancelPending) {
                this.finish();
            }
        }

        return data;
    }

    /**
     * The context must be the MOJApplication instance or the casts throw ClassCastException. The
     * serial number travels as the request's username and the model name as its password, which
     * DtcpRequest turns into the init key material.
     */
    public synchronized int initialize() {
        int result;

        String serialNumber = ((MOJApplication) this.context).getSerialNumber();
        String modelName = ((MOJApplication) this.context).getModelName();

        this.busy = false;
        this.cancelPending = false;

        DtcpRequest params = new DtcpRequest(this.context);
        params.setUsername(serialNumber);
        params.setPassword(modelName);
        params.setState(1);
        result = params.execute();

        return result;
    }

    /**
     * Same flag reset as initialize(), but state 10 initialises with built-in default inputs
     * instead of device values.
     */
    public synchronized int initializeDefault() {
        int result;

        this.busy = false;
        this.cancelPending = false;

        DtcpRequest request = new DtcpRequest(this.context);
        request.setState(10);
        result = request.execute();

        return result;
    }

    /**
     * A non-negative result leaves busy set, so the session stays held until closeDtcp. Only a
     * negative result releases busy here and runs any deferred finish.
     */
    public int openDtcp(String host, String port) {
        int result;
        synchronized (this) {
            this.busy = true;
        }

        DtcpRequest request = new DtcpRequest(this.context);
        request.setHost(host);
        request.setPort(Integer.valueOf(port).intValue());
        request.setState(3);

        result = request.execute();

        if (result < 0) {
            synchronized (this) {
                this.busy = false;
                if (this.cancelPending) {
                    this.finish();
                }
            }
        }

        return result;
    }

    public int openDmp(String host, String port) {
        int result;
        synchronized (this) {
            this.busy = true;
        }

        DtcpRequest request = new DtcpRequest(this.context);
        request.setHost(host);
        request.setPort(Integer.valueOf(port).intValue());
        request.setState(6);

        result = request.execute();

        if (result < 0) {
            synchronized (this) {
                this.busy = false;
                if (this.cancelPending) {
                    this.finish();
                }
            }
        }

        return result;
    }

    public int openP2p(String host, String port) {
        int result;
        synchronized (this) {
            this.busy = true;
        }

        DtcpRequest request = new DtcpRequest(this.context);
        request.setHost(host);
        request.setPort(Integer.valueOf(port).intValue());
        request.setState(8);

        result = request.execute();

        if (result < 0) {
            synchronized (this) {
                this.busy = false;
                if (this.cancelPending) {
                    this.finish();
                }
            }
        }

        return result;
    }

    public int setRaDevice(int handle) {
        int result;
        DtcpRequest request = new DtcpRequest(this.context);
        request.setHandle(handle);
        request.setState(5);

        result = request.execute();

        return result;
    }

    /**
     * Returns 0 without contacting the connection when it defers, so a 0 here does not mean the
     * session was finished. Example: called during downloadContent, it sets cancelPending and
     * returns 0; when the download returns, finish() runs again and sends state 2.
     */
    public synchronized int finish() {
        int result;

        if (!this.busy) {
            DtcpRequest request = new DtcpRequest(this.context);
            request.setState(2);
            result = request.execute();
        } else {
            // Defer finishing until the running operation releases the session
            this.cancelPending = true;
            result = 0;
        }

        return result;
    }
}

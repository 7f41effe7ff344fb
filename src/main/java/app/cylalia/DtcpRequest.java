/*
 * Carries the parameters for one DTCP operation and, in execute(), dispatches on the inherited
 * state code to the matching method of the connection taken from the application. Callers set a
 * state and the fields that state reads, call execute() once, then read its integer result or, for
 * state 11, the stored thumbnail bytes. Fields a state does not read keep the null or zero the
 * constructor sets.
 */
package app.cylalia;

import android.content.Context;
import android.util.Base64;

import com.zennolor.avc.diga.main.MOJApplication;

import java.io.ByteArrayOutputStream;

import app.dlna.control.ConnectionState;

/**
 * Inherits the state code and the connection field that execute() reads from ConnectionState.
 */
public class DtcpRequest extends ConnectionState {
    private String authToken;
    private int contentIndex;
    private String contentUrl;
    private String extraInfo;
    private String fileName;
    private String filePath;
    private String folderId;
    private String host;
    private int mediaType;
    private String password;
    private int port;
    private int startOffset;
    /**
     * Null until state 11 runs and stores the connection's result.
     */
    private byte[] thumbnailData;
    private String username;
    private int handle = 0;

    /**
     * The context must be the MOJApplication instance; its getDlnaConnect() supplies the
     * connection that execute() calls.
     */
    public DtcpRequest(Context context) {
        this.authToken = null;
        this.password = null;
        this.host = null;
        this.port = 0;
        this.handle = 0;
        this.contentIndex = 0;
        this.mediaType = 0;
        this.startOffset = 0;
        this.thumbnailData = null;
        this.contentUrl = null;
        this.filePath = null;
        this.fileName = null;
        this.folderId = null;
        this.extraInfo = null;
        this.username = null;
        this.connection = ((MOJApplication) context).getDlnaConnect();
    }

    public void setContentIndex(int contentIndex) {
        this.contentIndex = contentIndex;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setHandle(int handle) {
        this.handle = handle;
    }

    public void setThumbnailData(byte[] bArr) {
        this.thumbnailData = bArr;
    }

    public void setFileName(String str) {
        this.fileName = str;
    }

    /**
     * setAuthToken and getAuthToken share the username field, and setUsername and getUsername
     * share the authToken field, so each pair round-trips its own value.
     */
    public String getAuthToken() {
        return this.username;
    }

    public String getExtraInfo() {
        return this.extraInfo;
    }

    public String getContentUrl() {
        return this.contentUrl;
    }

    public String getFolderId() {
        return this.folderId;
    }

    public String getPassword() {
        return this.password;
    }

    public String getUsername() {
        return this.authToken;
    }

    public String getHost() {
        return this.host;
    }

    public int getStartOffset() {
        return this.startOffset;
    }

    public int getContentIndex() {
        return this.contentIndex;
    }

    public int getMediaType() {
        return this.mediaType;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public int getPort() {
        return this.port;
    }

    public int getHandle() {
        return this.handle;
    }

    public byte[] getThumbnailData() {
        return this.thumbnailData;
    }

    public String getFileName() {
        return this.fileName;
    }

    /**
     * Returns 0 for state 11 and for any state outside 1 to 15; every other state returns whatever
     * its connection call returns.
     */
    public int execute() {
        int response = 0;

        // States 3, 6 and 8 read host and port; 4 and 5 read handle; 2, 7, 9, 12, 14 and 15 read
        // no fields.
        switch (this.getState()) {
            case 1:
                // A null serial or one shorter than ten characters, a non-hex pair, a null model
                // name or invalid Base64 all throw and land in the catch below.
                try {
                    // The first ten hex digits of the serial give five key bytes
                    ByteArrayOutputStream serialStream = new ByteArrayOutputStream();
                    // Example: a serial beginning 0A1B2C3D4E yields the bytes 0x0A, 0x1B, 0x2C,
                    // 0x3D and 0x4E; characters after the tenth are ignored.
                    for (int j = 0; j < 5; ++j) {
                        serialStream.write(Integer.parseInt(this.getUsername().substring(j * 2, j * 2 + 2), 16));
                    }
                    byte[] serialBytes = serialStream.toByteArray();
                    // The model name is Base64-decoded with flag 0, Android's DEFAULT mode.
                    byte[] modelBytes = Base64.decode(this.getPassword().getBytes(), 0);

                    // Both byte arrays go to dtcp_init, whose result becomes execute()'s return
                    // value.
                    response = this.connection.dtcp_init(serialBytes, modelBytes);
                } catch (Exception e) {
                    // Fall back to an empty key when the values cannot be parsed
                    byte[] serialBytes = new String(new byte[]{0x00}).getBytes();
                    byte[] modelBytes = Base64.decode(new String(new byte[]{0x00}).getBytes(), 0);

                    response = this.connection.dtcp_init(serialBytes, modelBytes);
                }
                break;

            case 2:
                response = this.connection.dtcp_finish();
                break;

            case 3:
                response = this.connection.dtcp_open(this.getHost(), this.getPort());
                break;

            case 4:
                response = this.connection.dtcp_close(this.getHandle());
                break;

            case 5:
                response = this.connection.dtcp_setRaDevice(this.getHandle());
                break;

            case 6:
                response = this.connection.dtcp_dmp_open(this.getHost(), this.getPort());
                break;

            case 7:
                response = this.connection.dtcp_dmp_close();
                break;

            case 8:
                response = this.connection.dtcp_p2p_open(this.getHost(), this.getPort());
                break;

            case 9:
                response = this.connection.dtcp_p2p_close();
                break;

            case 10:
                // Uses the same default inputs as the parse-failure path of state 1.
                byte[] defaultSerial = new String(new byte[]{0x00}).getBytes();
                byte[] defaultModel = Base64.decode(new String(new byte[]{0x00}).getBytes(), 0);

                response = this.connection.dtcp_init(defaultSerial, defaultModel);
                break;

            case 11:
                // The connection's return value is kept on the request so the caller can read it
                // through getThumbnailData().
                this.setThumbnailData(this.connection.getThumbnailData(
                        this.getContentIndex(),
                        this.getHost(),
                        this.getPort(),
                        this.getContentUrl(),
                        this.getFilePath()
                ));
                // State 11 reports 0 whatever the fetch produced.
                response = 0;
                break;

            case 12:
                response = this.connection.cancelGetThumbnailData();
                break;

            case 13:
                // The last argument is the value set through setAuthToken, read back from the
                // username field.
                response = this.connection.downloadContent(
                        this.getContentUrl(),
                        this.getFolderId(),
                        this.getFileName(),
                        this.getMediaType(),
                        this.getStartOffset(),
                        this.getHost(),
                        this.getPort(),
                        this.getFilePath(),
                        this.getExtraInfo(),
                        this.getAuthToken()
                );
                break;

            case 14:
                response = this.connection.cancelDownloadContent();
                break;

            case 15:
                response = this.connection.getDownloadProgress();
                break;

            default:
                response = 0;
                break;
        }

        return response;
    }

    public void setAuthToken(String authToken) {
        this.username = authToken;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String authToken) {
        this.authToken = authToken;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }
}

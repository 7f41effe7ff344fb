// Stand-in for the native NAT/P2P connectivity checker behind P2PCheckJNI (libnatChkTool/libp2pchk
// can't be had here, nor a network to probe): a Robolectric shadow that reports "unknown".
package standin.jni;

import com.zennolor.avc.diga.main.p2pchk.jni.P2PCheckJNI;
import com.zennolor.avc.diga.main.p2pchk.msg.ArrayType;
import com.zennolor.avc.diga.main.p2pchk.msg.BaseJniMessage;
import com.zennolor.avc.diga.main.p2pchk.msg.FieldType;
import com.zennolor.avc.diga.main.p2pchk.msg.P2PCheckResult;
import com.zennolor.avc.diga.main.p2pchk.msg.Results;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;

/**
 * Shadow of {@link P2PCheckJNI}'s natives. execute answers with a zero-filled Results message of
 * the full length, which parses to every NAT type 0 (unknown) and no routers; cancel has nothing
 * to stop.
 */
@Implements(value = P2PCheckJNI.class, isInAndroidSdk = false)
public class ShadowP2PCheckJNI {

    @Implementation
    protected void setDeviceInfo(String carrier, String country, String fqdn, String ipv4, String ipv6,
            String serial, String companyId) {
    }

    @Implementation
    protected P2PCheckResult execute(String kid, String code, int[] nat, int[] type, int[] sid, int mode, byte[] msg) {
        int size = 0;
        for (Field field : BaseJniMessage.getFields(Results.class)) {
            FieldType fieldType = field.getAnnotation(FieldType.class);
            ArrayType array = field.getAnnotation(ArrayType.class);
            int fieldSize = ReflectionHelpers.callStaticMethod(BaseJniMessage.class, "getSize",
                    ClassParameter.from(FieldType.class, fieldType));
            size += array != null ? fieldSize * array.length() : fieldSize;
        }
        P2PCheckResult result = new P2PCheckResult();
        ReflectionHelpers.setField(result, "mBinary", new byte[size]);
        ReflectionHelpers.setField(result, "mRouterNum", 0);
        return result;
    }

    @Implementation
    protected void cancel() {
    }
}

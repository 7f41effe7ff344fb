// Stand-in for the native NAT/P2P connectivity checker behind P2PCheckJNI (libnatChkTool/libp2pchk
// can't be had here, nor a network to probe): a Robolectric shadow that reports the NAT type it is
// given for the phone's network ("unknown" unless a test gives another).
package standin.jni;

import com.zennolor.avc.diga.main.p2pchk.jni.P2PCheckJNI;
import com.zennolor.avc.diga.main.p2pchk.msg.ArrayType;
import com.zennolor.avc.diga.main.p2pchk.msg.BaseJniMessage;
import com.zennolor.avc.diga.main.p2pchk.msg.DeviceInfo;
import com.zennolor.avc.diga.main.p2pchk.msg.FieldType;
import com.zennolor.avc.diga.main.p2pchk.msg.P2PCheckResult;
import com.zennolor.avc.diga.main.p2pchk.msg.Results;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Shadow of {@link P2PCheckJNI}'s natives. execute answers with a zero-filled Results message of
 * the full length, with {@link #natType} as the type of each check's result (0, unknown, by default)
 * and no routers; cancel has nothing to stop.
 */
@Implements(value = P2PCheckJNI.class, isInAndroidSdk = false)
public class ShadowP2PCheckJNI {

    /** The NAT type each check finds on the phone's network (BaseJniMessage.NAT_TYPE_*), or 0: unknown. */
    public static int natType = 0;

    @Implementation
    protected void setDeviceInfo(String carrier, String country, String fqdn, String ipv4, String ipv6,
            String serial, String companyId) {
    }

    @Implementation
    protected P2PCheckResult execute(String kid, String code, int[] nat, int[] type, int[] sid, int mode, byte[] msg) {
        int size = 0;
        List<Integer> types = new ArrayList<Integer>();
        for (Field field : BaseJniMessage.getFields(Results.class)) {
            FieldType fieldType = field.getAnnotation(FieldType.class);
            ArrayType array = field.getAnnotation(ArrayType.class);
            int fieldSize = ReflectionHelpers.callStaticMethod(BaseJniMessage.class, "getSize",
                    ClassParameter.from(FieldType.class, fieldType));
            if (field.getType() != DeviceInfo.class) {
                // Each check's result starts with its type byte.
                types.add(size);
            }
            size += array != null ? fieldSize * array.length() : fieldSize;
        }
        P2PCheckResult result = new P2PCheckResult();
        byte[] binary = new byte[size];
        for (int offset : types) {
            binary[offset] = (byte) natType;
        }
        ReflectionHelpers.setField(result, "mBinary", binary);
        ReflectionHelpers.setField(result, "mRouterNum", 0);
        return result;
    }

    @Implementation
    protected void cancel() {
    }
}

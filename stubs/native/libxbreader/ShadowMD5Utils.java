package libxbreader;

import com.lanviza.xbreader.utils.MD5Utils;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for libxbreader's MD5Utils.getFileMD5: the file's MD5 as 32 lower-case hex digits. */
@Implements(value = MD5Utils.class, isInAndroidSdk = false)
public class ShadowMD5Utils {

    @Implementation
    protected static String getFileMD5(String path) throws IOException, NoSuchAlgorithmException {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(Paths.get(path)));
        return String.format("%032x", new BigInteger(1, md5));
    }
}

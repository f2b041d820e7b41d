/*
 * Digests and SM2 encryption go to CryptoService, SM3 and SM4 run on Bouncy Castle, and launch
 * info is decrypted with javax.crypto AES, while package entries are read or looked up through
 * FtpkgReader by the handle of an opened package. TOKEN_KEY is filled from SecureRandom once per
 * class load and shared by every instance the Builder makes, so a token made by encodeContentBySM
 * decodes correctly only in the same process. decodeContentBySM and decodeContentByAES turn any
 * failure into an empty string, and makeFileStoreInFtpkg reports a missing entry or a failed write
 * as -1.
 */
package com.syvonix.finclip.sdkcore.manager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.zip.ZipEntry;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import com.syvonix.lib.applet.sdkcore.ftpkg.FtpkgReader;

import crypto.CryptoService;

/**
 * Stand-in for the native core manager of the SDK (not served). Digests (SHA-256, SM3) and SM2
 * go through the JDK and Bouncy Castle; SDK tokens are SM4-encrypted under a key made for this
 * process. The AES key that the native library embeds is not available: {@link #decodeKey} decodes
 * no SDK key, finkey, licence config or domain certificate (licence configs stay closed), and
 * {@link #decodeContentByAES} decrypts launch info under the stand-ins' own key
 * ({@link #LAUNCH_INFO_KEY}), under which the store stand-in encrypts it.
 */
public final class FinClipSDKCoreManager {

    private static final String SM_PREFIX = "__&SM&__";
    private static final byte[] TOKEN_KEY = new byte[16];
    /** The stand-ins' own AES-128 key for launch info, in place of the native library's. */
    public static final String LAUNCH_INFO_KEY = "stand-in-launch1";

    static {
        new SecureRandom().nextBytes(TOKEN_KEY);
    }

    private FinClipSDKCoreManager() {
    }

    public String messageDigestBySHA(String data) {
        return CryptoService.getInstance().messageDigestBySHA(data);
    }

    /** Upper-case hex SM3 of the UTF-8 text. */
    public String messageDigestBySM(String data) {
        byte[] in = data.getBytes(StandardCharsets.UTF_8);
        SM3Digest digest = new SM3Digest();
        digest.update(in, 0, in.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        StringBuilder sb = new StringBuilder();
        for (byte b : out) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    public String encodeBySM2(String data, String base64PublicKey) {
        return CryptoService.getInstance().encodeBySM2(data, base64PublicKey);
    }

    /** "__&SM&__" + Base64 of the SM4 (ECB, PKCS7) encryption of the text. */
    public String encodeContentBySM(String text) {
        return SM_PREFIX + Base64.getEncoder().encodeToString(sm4(true, text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Reverses {@link #encodeContentBySM}; an empty string when the token does not decrypt. */
    public String decodeContentBySM(String token) {
        try {
            String body = token.startsWith(SM_PREFIX) ? token.substring(SM_PREFIX.length()) : token;
            return new String(sm4(false, Base64.getDecoder().decode(body)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Launch info: URL-safe Base64 of AES (ECB, PKCS5) under {@link #LAUNCH_INFO_KEY}, decrypted;
     * an empty string when it does not decrypt.
     */
    public String decodeContentByAES(String content) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(LAUNCH_INFO_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getUrlDecoder().decode(content)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** The native library decodes this with its embedded key, which is not available: nothing decodes. */
    public String decodeKey(String content) {
        return "";
    }

    /** Extracts an entry of an opened package to {@code path}: 0 on success, -1 otherwise. */
    public int makeFileStoreInFtpkg(long handle, String name, String path) {
        byte[] data = FtpkgReader.readFile(handle, name);
        if (data == null) {
            return -1;
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** The entry's stat as JSON ({@code size}, {@code isFile}), or null when the package lacks it. */
    public String makeGetFsJson(long handle, String name) {
        fc_pack_stat stat = makeFileStatInFtpkg(handle, name);
        return stat == null ? null : "{\"size\":" + stat.size + ",\"isFile\":" + stat.isFile() + "}";
    }

    /** The entry's stat, or null when the package lacks it. */
    public fc_pack_stat makeFileStatInFtpkg(long handle, String name) {
        ZipEntry entry = FtpkgReader.entry(handle, name);
        return entry == null ? null : new fc_pack_stat(!entry.isDirectory(), entry.getSize());
    }

    /** An entry's stat in a package. */
    public static final class fc_pack_stat {
        private final boolean file;
        final long size;

        fc_pack_stat(boolean file, long size) {
            this.file = file;
            this.size = size;
        }

        public boolean isFile() {
            return file;
        }
    }

    private static byte[] sm4(boolean encrypt, byte[] in) {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine());
        cipher.init(encrypt, new KeyParameter(TOKEN_KEY));
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        int n = cipher.processBytes(in, 0, in.length, out, 0);
        try {
            n += cipher.doFinal(out, n);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        byte[] result = new byte[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }

    public static final class Builder {
        public FinClipSDKCoreManager build() {
            return new FinClipSDKCoreManager();
        }
    }
}

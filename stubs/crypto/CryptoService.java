package crypto;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;

/**
 * Stand-in for the native crypto service of the SDK core (not served): SHA-256 through the JDK,
 * SM2 (curve sm2p256v1, C1C3C2, raw keys in Base64) through Bouncy Castle.
 */
public final class CryptoService {

    private static final CryptoService INSTANCE = new CryptoService();
    static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
    static final ECDomainParameters DOMAIN =
            new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());

    public static CryptoService getInstance() {
        return INSTANCE;
    }

    /** Lower-case hex SHA-256 of the UTF-8 text. */
    public String messageDigestBySHA(String data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** SM2 encryption under a raw public key (X||Y, 64 bytes, Base64); the result is Base64. */
    public String encodeBySM2(String data, String base64PublicKey) {
        byte[] raw = Base64.getDecoder().decode(base64PublicKey);
        byte[] point = new byte[raw.length + 1];
        point[0] = 4;
        System.arraycopy(raw, 0, point, 1, raw.length);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(
                new ECPublicKeyParameters(CURVE.getCurve().decodePoint(point), DOMAIN), new SecureRandom()));
        byte[] in = data.getBytes(StandardCharsets.UTF_8);
        try {
            return Base64.getEncoder().encodeToString(engine.processBlock(in, 0, in.length));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** SM2 decryption under a raw private key (32 bytes, Base64); null when it does not decrypt. */
    public String decodeBySM2(String data, String base64PrivateKey) {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, new ECPrivateKeyParameters(
                new BigInteger(1, Base64.getDecoder().decode(base64PrivateKey)), DOMAIN));
        try {
            byte[] in = Base64.getDecoder().decode(data);
            return new String(engine.processBlock(in, 0, in.length), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** A new SM2 key pair: "publicKey" (X||Y) and "privateKey", both Base64. */
    public Map<String, String> getSM2Key() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, new SecureRandom()));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        byte[] pub = ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false);
        byte[] xy = new byte[pub.length - 1];
        System.arraycopy(pub, 1, xy, 0, xy.length);
        byte[] d = ((ECPrivateKeyParameters) pair.getPrivate()).getD().toByteArray();
        byte[] d32 = new byte[32];
        System.arraycopy(d, Math.max(0, d.length - 32), d32, Math.max(0, 32 - d.length), Math.min(32, d.length));
        Map<String, String> keys = new HashMap<>();
        keys.put("publicKey", Base64.getEncoder().encodeToString(xy));
        keys.put("privateKey", Base64.getEncoder().encodeToString(d32));
        return keys;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}

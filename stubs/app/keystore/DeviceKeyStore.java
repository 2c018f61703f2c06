// Stands in for the device keystore, the "AndroidKeyStore" security provider that Android has and
// Robolectric lacks: KeyStore "AndroidKeyStore" and KeyPairGenerator "RSA" (initialized with a
// KeyGenParameterSpec) over RSA key pairs generated for real with the JDK and kept in memory.
// User-authentication requirements of the spec are not enforced.
package app.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DeviceKeyStore extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** Every generated or stored key, by alias: a KeyPair or a Key. */
    static final Map ENTRIES = new ConcurrentHashMap();

    public DeviceKeyStore() {
        super(NAME, "1.0", "Stand-in for the device keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
    }

    /**
     * Registers the stand-in unless a provider of that name is there already (a copy of this
     * class from another class loader is replaced).
     */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present != null) {
            if (present.getClass() == DeviceKeyStore.class || !present.getClass().getName().equals(DeviceKeyStore.class.getName())) {
                return;
            }
            Security.removeProvider(NAME);
        }
        Security.addProvider(new DeviceKeyStore());
    }

    /** A certificate that only carries the public key of a pair. */
    static Certificate certificate(PublicKey publicKey) {
        // Android gives a generated pair a self-signed X.509 certificate; this one encodes only
        // the public key and cannot verify.
        return new Certificate("X.509") {
            @Override
            public byte[] getEncoded() {
                return publicKey.getEncoded();
            }

            @Override
            public void verify(PublicKey key) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void verify(PublicKey key, String sigProvider) {
                throw new UnsupportedOperationException();
            }

            @Override
            public String toString() {
                return "Stand-in certificate for " + publicKey.getAlgorithm();
            }

            @Override
            public PublicKey getPublicKey() {
                return publicKey;
            }
        };
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize = 2048;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            // Android's generator refuses a bare key size and needs a KeyGenParameterSpec. Here
            // the size is kept, and the pair generated later is not stored, since it has no alias.
            keySize = keysize;
        }

        /** Read by reflection: the spec's class may come from another Robolectric class loader. */
        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            try {
                // Only the alias and the key size are read. Settings such as purposes and
                // paddings, which Android binds to the key, are ignored.
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                int size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
                if (size > 0) {
                    keySize = size;
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("A KeyGenParameterSpec is expected", e);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(keySize);
                KeyPair pair = generator.generateKeyPair();
                if (alias != null) {
                    ENTRIES.put(alias, pair);
                }
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Object entry = ENTRIES.get(alias);
            return entry instanceof KeyPair ? ((KeyPair) entry).getPrivate() : (Key) entry;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Object entry = ENTRIES.get(alias);
            return entry instanceof KeyPair ? certificate(((KeyPair) entry).getPublic()) : null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Answers the time of the call, not the time the entry was made, as Android does.
            return ENTRIES.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            if (key instanceof PrivateKey && chain != null && chain.length > 0) {
                ENTRIES.put(alias, new KeyPair(chain[0].getPublicKey(), (PrivateKey) key));
            } else {
                ENTRIES.put(alias, key);
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // Android's keystore accepts trusted certificate entries; this stub throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * Android's keystore throws when asked to store itself to a stream; this stub does
         * nothing.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}

/*
 * Registers a JCA provider whose TerminalFactory lists one reader per entry of the shared static
 * card map. Connecting to a reader gives a session whose basic channel hands each command APDU,
 * under that applet's lock, to the card's process method. PIN tries and keys therefore outlast
 * sessions until reset puts in new cards. Unlike javax.smartcardio readers, every reader always
 * reports a card present, and no wait call ever blocks.
 */
package kz.gov.quaberex.kalkan.stubs;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;

/**
 * Stand-in for a PC/SC card reader subsystem, because the machines that build and run this
 * project have no readers or cards. A {@code java.security.Provider} offering the
 * {@code TerminalFactory} type {@value #TYPE}: two readers, one holding a KZ ID card
 * ({@link KZIDCardStandIn}), one an eToken 5110 ({@link EToken5110StandIn}); the cards answer the
 * APDUs of the project's drivers and keep their state for the life of the JVM.
 * <p>
 * Chosen by {@code -Djavax.smartcardio.TerminalFactory.DefaultType=StandIn} with this class
 * installed as a security provider ({@code stubs/pcsc-standin.security}). Settings (system
 * properties, read when readers are listed or cards connected): {@code standin.first}
 * ({@code kzid}, the default, or {@code etoken}) orders the readers; {@code standin.etoken.protocol}
 * ({@code T=1}, the default, or {@code T=0}) is the only protocol the eToken accepts, and its ATR.
 * Under T=0 a command needing extended length is refused with 6700, as on a T=0 link.
 */
public final class PcscStandIn extends Provider {
    public static final String TYPE = "StandIn";
    static final SecureRandom RNG = new SecureRandom();
    private static final Map<String, Applet> CARDS = new LinkedHashMap<>();

    static {
        reset();
    }

    public PcscStandIn() {
        super("PcscStandIn", "1.0", "Stand-in PC/SC readers and cards");
        put("TerminalFactory." + TYPE, Factory.class.getName());
    }

    /** Puts new cards (fresh keys, files and PINs) in the readers. */
    public static synchronized void reset() {
        CARDS.put("StandIn KZ ID card reader", new KZIDCardStandIn());
        CARDS.put("StandIn eToken 5110 reader", new EToken5110StandIn());
    }

    public static final class Factory extends TerminalFactorySpi {
        public Factory() {
        }

        /**
         * The params argument is ignored, so any value a TerminalFactory passes here has no effect
         * in this stub.
         */
        public Factory(Object params) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new CardTerminals() {
                @Override
                public List<CardTerminal> list(State state) {
                    List<CardTerminal> ret = new ArrayList<>();
                    if (state == State.ALL || state == State.CARD_PRESENT)
                        for (String name : CARDS.keySet())
                            ret.add(new Reader(name));
                    if ("etoken".equals(System.getProperty("standin.first")))
                        Collections.reverse(ret);
                    return ret;
                }

                @Override
                public boolean waitForChange(long timeout) {
                    // Returns false at once whatever the timeout, unlike javax.smartcardio, where
                    // this call blocks until a card is inserted or removed or the timeout runs
                    // out.
                    return false;
                }
            };
        }
    }

    static final class Reader extends CardTerminal {
        private final String name;

        Reader(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Card connect(String protocol) throws CardException {
            Applet applet;
            synchronized (PcscStandIn.class) {
                applet = CARDS.get(name);
            }
            String p = "*".equals(protocol) ? applet.protocols()[0] : protocol;
            if (!Arrays.asList(applet.protocols()).contains(p))
                throw new CardException("Protocol " + protocol + " not supported by the card");
            return new Session(applet, p);
        }

        @Override
        public boolean isCardPresent() {
            return true;
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            return true;
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            // Returns false at once without waiting, where the library blocks until the card is
            // removed or the timeout expires.
            return false;
        }
    }

    static final class Session extends Card {
        private final Applet applet;
        private final String protocol;
        private final ATR atr;
        private boolean open = true;
        private final CardChannel channel = new CardChannel() {
            @Override
            public Card getCard() {
                return Session.this;
            }

            @Override
            public int getChannelNumber() {
                return 0;
            }

            @Override
            public ResponseAPDU transmit(CommandAPDU c) {
                check();
                if ("T=0".equals(protocol) && (c.getNc() > 255 || c.getNe() > 256))
                    return Applet.sw(0x6700);
                synchronized (applet) {
                    try {
                        return applet.process(c);
                    } catch (RuntimeException e) {
                        return Applet.sw(0x6F00);
                    }
                }
            }

            @Override
            public int transmit(ByteBuffer command, ByteBuffer response) {
                byte[] c = new byte[command.remaining()];
                command.get(c);
                byte[] r = transmit(new CommandAPDU(c)).getBytes();
                response.put(r);
                return r.length;
            }

            @Override
            public void close() {
                throw new IllegalStateException("Cannot close the basic channel");
            }
        };

        Session(Applet applet, String protocol) {
            this.applet = applet;
            this.protocol = protocol;
            this.atr = new ATR(org.bouncycastle.util.encoders.Hex.decode(applet.atr()));
        }

        private void check() {
            if (!open)
                throw new IllegalStateException("Card has been disconnected");
        }

        @Override
        public ATR getATR() {
            return atr;
        }

        @Override
        public String getProtocol() {
            return protocol;
        }

        @Override
        public CardChannel getBasicChannel() {
            check();
            return channel;
        }

        @Override
        public CardChannel openLogicalChannel() throws CardException {
            throw new CardException("Logical channels not supported");
        }

        @Override
        public void beginExclusive() {
        }

        @Override
        public void endExclusive() {
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
            throw new CardException("Control commands not supported");
        }

        @Override
        public void disconnect(boolean reset) {
            if (open && reset)
                synchronized (applet) {
                    applet.verified = false;
                }
            open = false;
        }
    }

    /** What the two cards share: PIN with retry counter, GOST and RSA keys, status words. */
    abstract static class Applet {
        private static final int TRIES = 3;
        private byte[] pin;
        private int tries = TRIES;
        boolean verified;

        Applet(byte[] pin) {
            this.pin = pin;
        }

        abstract String atr();

        abstract String[] protocols();

        abstract ResponseAPDU process(CommandAPDU c);

        /** 9000 and verified, 63Cx with x tries left, or 6983 once blocked. */
        ResponseAPDU verify(byte[] given) {
            if (tries == 0)
                return sw(0x6983);
            verified = Arrays.equals(pin, given);
            tries = verified ? TRIES : tries - 1;
            return verified ? ok() : sw(0x63C0 | tries);
        }

        ResponseAPDU setPin(byte[] old, byte[] neu) {
            ResponseAPDU r = verify(old);
            if (r.getSW() == 0x9000)
                pin = neu;
            return r;
        }

        void resetPin(byte[] p) {
            pin = p;
            tries = TRIES;
            verified = false;
        }

        static AsymmetricCipherKeyPair gost(ECDomainParameters p) {
            ECKeyPairGenerator g = new ECKeyPairGenerator();
            g.init(new ECKeyGenerationParameters(p, RNG));
            return g.generateKeyPair();
        }

        static KeyPair rsa() {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(2048, RNG);
                return g.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** X then Y, each big-endian over the length of the curve order. */
        static byte[] gostPublic(AsymmetricCipherKeyPair k) {
            ECPublicKeyParameters pub = (ECPublicKeyParameters) k.getPublic();
            int n = size(pub.getParameters());
            return cat(fixed(pub.getQ().getX().toBigInteger(), n), fixed(pub.getQ().getY().toBigInteger(), n));
        }

        /** Signs the digest read as a big-endian number; returns s then r, each little-endian. */
        static byte[] gostSign(AsymmetricCipherKeyPair k, byte[] digest) {
            ECGOST3410Signer signer = new ECGOST3410Signer();
            signer.init(true, new ParametersWithRandom(k.getPrivate(), RNG));
            // the library's signer reads its input little-endian
            BigInteger[] rs = signer.generateSignature(reverse(digest));
            int n = size(((ECPublicKeyParameters) k.getPublic()).getParameters());
            return cat(reverse(fixed(rs[1], n)), reverse(fixed(rs[0], n)));
        }

        static int size(ECDomainParameters p) {
            return (p.getN().bitLength() + 7) / 8;
        }

        static byte[] fixed(BigInteger v, int len) {
            byte[] b = v.toByteArray();
            byte[] ret = new byte[len];
            int n = Math.min(b.length, len);
            System.arraycopy(b, b.length - n, ret, len - n, n);
            return ret;
        }

        static byte[] reverse(byte[] b) {
            byte[] ret = new byte[b.length];
            for (int i = 0; i < b.length; i++)
                ret[i] = b[b.length - 1 - i];
            return ret;
        }

        static byte[] cat(byte[]... parts) {
            ByteBuffer bb = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
            for (byte[] p : parts)
                bb.put(p);
            return bb.array();
        }

        static ResponseAPDU sw(int sw) {
            return new ResponseAPDU(new byte[]{(byte) (sw >> 8), (byte) sw});
        }

        static ResponseAPDU ok() {
            return sw(0x9000);
        }

        static ResponseAPDU ok(byte[] data) {
            return new ResponseAPDU(cat(data, new byte[]{(byte) 0x90, 0}));
        }
    }
}

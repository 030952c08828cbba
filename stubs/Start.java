/* The start of the phone window: registers the SMS network stand-in, then hands on to MicroEmulator. */
public class Start {
    public static void main(String[] args) throws Exception {
        SmsNetwork.register();
        org.microemu.app.Main.main(new String[] {"--appclassloader", "system", "MAD_GK"});
    }
}

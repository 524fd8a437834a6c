/**
 * Stand-in for the phone's billing (the payment message to the carrier), which can't be had here.
 * It sends nothing and always answers unpaid; only a test's own call sets paid.
 */
final class StreamReader {
    static boolean paid;
    String number;
    String text;

    static StreamReader open() {
        return new StreamReader();
    }

    void setup(String number, String text) {
        this.number = number;
        this.text = text;
    }

    boolean step() {
        return paid;
    }
}

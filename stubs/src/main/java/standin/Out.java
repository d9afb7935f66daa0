// Stand-in host (not Paper): the one place where everything a player receives and every log line
// is printed. Tests read what was printed since their last look with take().
package standin;

public final class Out {

    private static final StringBuilder LOG = new StringBuilder();

    private Out() {
    }

    public static synchronized void line(String text) {
        System.out.println(text);
        LOG.append(text).append('\n');
    }

    /** What was printed since the last call, cleared. */
    public static synchronized String take() {
        String text = LOG.toString();
        LOG.setLength(0);
        return text;
    }
}

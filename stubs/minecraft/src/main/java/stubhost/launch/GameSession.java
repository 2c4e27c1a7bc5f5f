/*
 * Stand-in host: not Minecraft code. A running stand-in game seen from outside the weaving class
 * loader: one console command in, its printed answer out.
 */
package stubhost.launch;

public interface GameSession {
    /** Runs one console line (see the README's console commands) and returns what it printed. */
    String command(String line);
}

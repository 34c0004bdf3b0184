package pro.gravit.launcher;

/** Fixture: a GravitLauncher class, present on the class path beside the game. */
public class Launcher {
}

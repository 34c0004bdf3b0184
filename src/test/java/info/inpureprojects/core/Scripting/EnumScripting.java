/*
 * Builds one shared script engine manager during class initialization, passing a null class
 * loader, so engines found only on the class path are not listed.
 */
package info.inpureprojects.core.Scripting;

import javax.script.ScriptEngineManager;

/** Fixture: INpureCore's scripting, whose engine manager is built without a class loader. */
public class EnumScripting {

    public static final ScriptEngineManager MANAGER = new ScriptEngineManager(null);
}

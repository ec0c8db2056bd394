package logic;

import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.application.workspace.manager.FJApplication;
import com.treestar.lib.xml.SElement;

import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.rules.ExternalResource;

/**
 * Gives each test a new workspace in the host's other mode, and puts back afterwards what the
 * plug-ins keep in static fields (Seurat's run settings), the mode, the workspace and the locale;
 * windows left open are disposed.
 */
class HostState extends ExternalResource {
    private final Map<Field, Object> statics = new HashMap<>();
    private String appName;
    private Workspace workspace;
    private Locale locale;

    @Override
    protected void before() throws Exception {
        // Only non-final statics are saved, because final ones cannot be set back.
        for (Field f : Seurat.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                // Needed for private fields, both here and for the set in after().
                f.setAccessible(true);
                statics.put(f, f.get(null));
            }
        }
        appName = FJApplication.getInstance().getAppName();
        // Tests start in the non-SeqGeq mode. Tests that need SeqGeq set it themselves.
        FJApplication.getInstance().setAppName("Desktop host");
        workspace = Workspace.getCurrent();
        Workspace.setCurrent(new Workspace());
        locale = Locale.getDefault();
    }

    @Override
    protected void after() {
        try {
            for (Map.Entry<Field, Object> e : statics.entrySet()) {
                e.getKey().set(null, e.getValue());
            }
        } catch (IllegalAccessException e) {
            // A field that cannot be restored fails the test instead of leaking state into the
            // next one.
            throw new AssertionError(e);
        }
        FJApplication.getInstance().setAppName(appName);
        Workspace.setCurrent(workspace);
        Locale.setDefault(locale);
        // Windows are disposed on the event thread, like any other Swing work.
        SwingDriver.onEdt(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    }

    /** The query element the host hands a population plug-in run on this sample. */
    static SElement query(String sampleName) {
        // Only the sample name is filled in.
        SElement query = new SElement("PopulationPluginQuery");
        SElement fcml = new SElement("FcmlQuery");
        fcml.setString("sample", sampleName);
        query.addContent(fcml);
        return query;
    }
}

package ch.garlevan.app.wombat;

import ch.garlevan.app.wombat.ui.svr.ServletContextTracker;
import ch.garlevan.app.wombat.ui.svr.api.AuthControllerOverHTTP;
import ch.garlevan.app.wombat.ui.svr.api.json.BaseJsonAdaptor;
import ch.garlevan.app.wombat.ui.svr.api.json.JsonControllerOverHTTP;
import ch.garlevan.tpf.gwt.shared.messages.JspMessage;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.servlets.ControllerType;
import ch.garlevan.tpf.gwt.srv.servlets.GarlevanGwtController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContextEvent;

/**
 * The web application as its container starts it, on the test database: the listener runs on a web
 * root whose WEB-INF holds the shipped bundle and a tpf.properties pointing at the test database;
 * the pages' controllers and the GWT-RPC servlet are called as the pages and the servlet call them.
 */
public final class TestApp {

    public static WebFakes web;
    private static ServletContextTracker tracker;
    private static GarlevanGwtController gwt;

    private TestApp() {
    }

    public static synchronized WebFakes start() throws Exception {
        if (web == null) {
            TestDb.install();
            File root = TestDb.tpfDir();
            File lintl = new File(root, "WEB-INF/LIntl");
            lintl.mkdirs();
            for (File f : new File("src/main/webapp/WEB-INF/LIntl").listFiles()) {
                Files.copy(f.toPath(), new File(lintl, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            web = new WebFakes(root);
            tracker = new ServletContextTracker();
            tracker.contextInitialized(new ServletContextEvent(web.context));
            gwt = new GarlevanGwtController();
            gwt.init(web.config());
        }
        return web;
    }

    /** Stops the application as its container does, which stops the dialer. */
    public static synchronized void stop() {
        if (tracker != null) {
            tracker.contextDestroyed(new ServletContextEvent(web.context));
        }
    }

    /** Runs an HTTP API message as its page does; params are name, value pairs. */
    public static WebFakes.Response api(JspMessage msg, String... params) throws Exception {
        return api(msg, new HashMap<>(), params);
    }

    public static WebFakes.Response api(JspMessage msg, Map<String, String> headers, String... params) throws Exception {
        start();
        AuthControllerOverHTTP controller = new AuthControllerOverHTTP();
        controller.init(web.config());
        WebFakes.Response r = new WebFakes.Response();
        controller.process(web.request("GET", pairs(params), headers), msg, r.response);
        return r;
    }

    /** Runs a JSON adaptor as its page does, logging on with HTTP Basic. */
    public static WebFakes.Response json(BaseJsonAdaptor adaptor, String login, String password, String... params) throws Exception {
        start();
        JsonControllerOverHTTP controller = new JsonControllerOverHTTP();
        controller.init(web.config());
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes("UTF-8")));
        javax.servlet.http.HttpServletRequest req = web.request("POST", pairs(params), headers);
        WebFakes.Response r = new WebFakes.Response();
        controller.process(req, controller.checkLogin(req, adaptor), r.response);
        return r;
    }

    /** Runs messages as the GWT-RPC servlet hands them on, in the test session. */
    public static List<TpfMsg> gwt(TpfMsg... msgs) throws Exception {
        start();
        return gwt.runServices(Arrays.asList(msgs), web.request("POST", new HashMap<>(), new HashMap<>()),
                ControllerType.GARLEVAN_GWT_CONTROLLER);
    }

    static Map<String, String> pairs(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }
}

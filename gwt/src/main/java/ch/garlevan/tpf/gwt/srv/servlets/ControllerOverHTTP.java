/*
 * Bridges a plain HTTP request into the GWT controller's message pipeline. init builds and
 * initializes a GarlevanGwtController, and it must run before process or destroy. process copies
 * the request parameters into the given JspMessage, sends it to the controller as a one-element
 * list, and returns the HTML or text of the first result. The response overload also writes that
 * text out, using content-type and file-name headers read from the message.
 */
package ch.garlevan.tpf.gwt.srv.servlets;

import ch.garlevan.tpf.gwt.shared.messages.JspMessage;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import it.garlevan.tpf.U;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class handles the direct JSP compatibility, so that GWT applications
 * can still be called directly.
 *
 * It is initialized with the JSP and run against an incoming JspMessage.
 */
public class ControllerOverHTTP {

    public static final Logger logger = Logger.getLogger(ControllerOverHTTP.class.toString());

    /**
     * Stays null until init runs.
     */
    GarlevanGwtController controller = null;

    public void init (ServletConfig servletConfig) {

        try {

            controller = new GarlevanGwtController();
            controller.init( servletConfig );

        } catch (Throwable t) {
            // A startup failure is logged only at fine level and is not rethrown.
            logger.fine( U.stringifyException(t) );
        }

    }

    public void destroy() {
        controller.destroy();
    }

    public String process( HttpServletRequest request, JspMessage message ) {

        try {

            Enumeration e = request.getParameterNames() ;
            while (e.hasMoreElements()) {
                String k = (String) e.nextElement();
                String v = request.getParameter(k);
                // Null values become empty strings, so addParm never receives null.
                if (v==null) v="";
                message.addParm(k, v);
            }

            List<TpfMsg> lMessgaesIn = new ArrayList<TpfMsg>();
            List<TpfMsg> lMessagesOut = null;

            lMessgaesIn.add( message );

            lMessagesOut = controller.runServices(lMessgaesIn, request);

            // Should always be ONE message...
            TpfMsg outMsg = lMessagesOut.get(0);
            // A result that is not a JspMessage is rendered with toString.
            if (outMsg instanceof JspMessage) {

                JspMessage outJspMessage = (JspMessage) outMsg;
                return outJspMessage.htmlOut;

            } else {

                return outMsg.toString();

            }

        } catch (Throwable t) {

            // Any error, including an empty result list, is returned as the body text instead of
            // being thrown.
            return U.stringifyException(t);

        }

    }

    public void process (HttpServletRequest request, JspMessage message, HttpServletResponse response) throws IOException {

        String outTxt = process( request, message );

        // Headers come from the input message; an empty value leaves the container default in
        // place.
        if (!message.contentType.isEmpty()) response.setContentType( message.contentType );

        // For example, a file name of a.pdf yields the disposition inline; filename="a.pdf".
        if (!message.fileName.isEmpty()) {
            response.setHeader("Content-Location", message.fileName);
            response.setHeader("Content-disposition", "inline; filename=\"" + message.fileName + "\"");
        }

        response.getWriter().print( outTxt );

    }

}

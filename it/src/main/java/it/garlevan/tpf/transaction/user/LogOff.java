package it.garlevan.tpf.transaction.user;

import it.garlevan.tpf.common.containers.LContext;
import it.garlevan.tpf.common.containers.LUser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class LogOff {

    /**
     * Metodo che esegue il Log Off dell' utente
     * @param request HttpServletRequest
     */
    public void logOff(HttpServletRequest request) {

        // The attributes are replaced with empty objects instead of only removed, so code that
        // reads them after logoff finds an anonymous user rather than null.
        HttpSession s = request.getSession();
        s.removeAttribute("TPF_CONTESTO");
        s.removeAttribute("TPF_USER");
        s.setAttribute("TPF_CONTESTO", new LContext());
        s.setAttribute("TPF_USER", new LUser());

    }// END logOff(request)

}// END class

package ch.garlevan.tpf.gwt.srvHib.processors.ptoe;

import ch.garlevan.tpf.gwt.shared.containers.dto.LHClassDTO;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.shared.messages.ptoe.LHUserDTO_SyncClassesMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;
import ch.garlevan.tpf.gwt.srv.servlets.ControllerType;
import ch.garlevan.tpf.gwt.srvHib.HibernateUtil;
import ch.garlevan.tpf.gwt.srvHib.containers.LHClass;
import ch.garlevan.tpf.gwt.srvHib.processors.Hibernate_BaseProcessor;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;

public class LHUserDTO_SyncClassesProcessor
    extends Hibernate_BaseProcessor
{

  LHUserDTO_SyncClassesMsg request = null;

  @Override
  public void assertSecurityContext(ControllerType controller) throws Exception {
    doAssertSecurityKey(controller, "ADMIN");
  }

  @Override
  public SessionFactory getSessionFactory() {
    return HibernateUtil.getSessionFactory();
  }

  @Override
  public ProcessorNeeds getNeeds() {
    // Grant this rights by default. You can overwrite this in your specific
    // processors.
    return ProcessorNeeds.buildDefault();
  }

  @Override
  public List<TpfMsg> getResponseMessages() {
    return msgAsList(request);
  }

  // ///////////////////////////////////////////////////////////////////////////////////

  /**
   * Inject the request from the caller
   * @param svcRequest
   */
  @Override
  public void setMessage( TpfMsg svcRequest ) {
    request = (LHUserDTO_SyncClassesMsg) svcRequest;
  }

  /**
   * Process the request and do whatever is needed
   * @throws TpfGwtException
   */
  @Override
  public void process() throws TpfGwtException {

    Criteria criteria = hibSess.createCriteria(LHClass.class);
    List<LHClass> lC = criteria.list();
    List<LHClassDTO> lD = new ArrayList<LHClassDTO>();
    for (LHClass c : lC) {
      lD.add( c.asDTO() );
    }

    // Get the classes and push them to the requestor
    request.classi = lD;

    // Then return them
    request.responseMessage = "OK";
    request.responseStatus  = SvcStatus.OK;

  }
}

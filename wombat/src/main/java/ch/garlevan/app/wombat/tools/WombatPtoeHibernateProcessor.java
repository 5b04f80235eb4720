/*
 * Base for processors that map DTOs onto dialer entities, sharing the session factory from
 * WombatHibUtils and declaring needs through ProcessorNeeds.buildLoggedOn. Each fetch method reads
 * the DTO's id. With an id it returns the stored row through the inherited hibSess, and without
 * one it creates and saves a new entity at once, so the caller then copies DTO fields onto
 * whatever comes back. The endpoint and call record paths also attach a parent fetched the same
 * way, and creating a call list rejects a duplicate name through the field assertions at the end.
 */
package ch.garlevan.app.wombat.tools;

import ch.garlevan.app.wombat.dialer.containers.AstServer;
import ch.garlevan.app.wombat.dialer.containers.CallList;
import ch.garlevan.app.wombat.dialer.containers.CallLog;
import ch.garlevan.app.wombat.dialer.containers.CallRecord;
import ch.garlevan.app.wombat.dialer.containers.Campaign;
import ch.garlevan.app.wombat.dialer.containers.CampaignsOpeningHour;
import ch.garlevan.app.wombat.dialer.containers.EndPoint;
import ch.garlevan.app.wombat.dialer.containers.OpeningHour;
import ch.garlevan.app.wombat.dialer.containers.Trunk;
import ch.garlevan.app.wombat.ui.shared.dto.AsteriskSrvDto;
import ch.garlevan.app.wombat.ui.shared.dto.CallListDto;
import ch.garlevan.app.wombat.ui.shared.dto.CallLogDto;
import ch.garlevan.app.wombat.ui.shared.dto.CallRecordDto;
import ch.garlevan.app.wombat.ui.shared.dto.CampaignDto;
import ch.garlevan.app.wombat.ui.shared.dto.CampaignOpeningHourDto;
import ch.garlevan.app.wombat.ui.shared.dto.EndpointDto;
import ch.garlevan.app.wombat.ui.shared.dto.OpeningHourDto;
import ch.garlevan.app.wombat.ui.shared.dto.TrunkDto;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;
import ch.garlevan.tpf.gwt.srv.servlets.ControllerType;
import ch.garlevan.tpf.gwt.srvHib.processors.PtOE_Hibernate_BaseProcessor;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;

/**
 * This is an abstraction of {@link PtOE_Hibernate_BaseProcessor} that adds
 * factory methods. Each one loads the entity by its DTO's id, or creates and
 * saves a new one when the id is null, so that we can use this style:
 *
 * <code>
 * X xObj = fetchX(someDto);
 * xObj.setProp1("first");
 * xObj.setProp2("second");
 * xObj.setProp3("third");
 * </code>
 *
 * On top of that we have handy methods to resolve null strings, ints, booleans and
 * doubles, and simple assertions like {@link #assertFieldNotEmptyNotPresent(Class, String, String) }
 *
 */
public abstract class WombatPtoeHibernateProcessor extends PtOE_Hibernate_BaseProcessor {

    @Override
    public ProcessorNeeds getNeeds() {
        return ProcessorNeeds.buildLoggedOn();
    }

    @Override
    public void assertSecurityContext(ControllerType ct) throws Exception {
        // Same check as WombatHibernateProcessor, with an empty string as the second argument.
        doAssertSecurityKey(ct, "");
    }

    @Override
    public SessionFactory getSessionFactory() {
        return WombatHibUtils.getSessionFactory();
    }

    /** Loads the server for the DTO's id, or creates and saves a new one
     * with default settings when the id is null.
     *
     * @param dto
     * @return
     */
    public AstServer fetchAstServer(AsteriskSrvDto dto) {
        if (dto == null) return null;

        AstServer astDb = null;

        // A null DTO gives null. With an id, get returns null when no row matches, so callers must
        // still check the result.
        if (dto.getId() != null) {
            astDb = (AstServer) hibSess.get(AstServer.class, dto.getId());
        } else {
            // Saving right away gives the new server an identifier before the caller fills in its
            // fields; the build arguments are only its starting values.
            astDb = AstServer.build("", "", 5038, "", "", 1, 100);
            hibSess.save(astDb);
        }

        return astDb;
    }

    public Trunk fetchTrunk(TrunkDto dto) {
        if (null == dto) return null;

        Trunk result = null;

        // Same load-or-create rule as fetchAstServer; a new Trunk is saved empty and filled in by
        // the caller.
        if (dto.getTrunkId() != null) {
            result = (Trunk) hibSess.get(Trunk.class, dto.getTrunkId());
        } else {
            result = new Trunk();
            hibSess.save(result);
        }

        return result;
    }

    public EndPoint fetchEndPoint(EndpointDto dto) {
        if (null == dto) return null;

        EndPoint result = null;

        if (dto.getEpId() != null) {
            result = (EndPoint) hibSess.get(EndPoint.class, dto.getEpId());
        } else {
            result = new EndPoint();
            // The new endpoint is linked to the server from dto.getAstId() before saving. That
            // call returns null for a null server DTO and creates and saves another server when
            // that DTO has no id, so one call may insert two rows.
            result.setAstSrv( fetchAstServer(dto.getAstId()) );
            hibSess.save(result);
        }

        return result;
    }

    public CallList fetchCallList(CallListDto dto) throws TpfGwtException {
        if (null == dto) return null;

        CallList result = null;

        // The name is checked only on creation, and an existing list is returned whatever the
        // DTO's name. On a clash, TpfGwtException is thrown before anything is saved.
        if (dto.getListId() != null) {
            result = (CallList) hibSess.get(CallList.class, dto.getListId());
        } else {
            assertFieldNotPresent(CallList.class, "name", dto.getName());
            result = new CallList();
            hibSess.save(result);
        }

        return result;
    }


    public Campaign fetchCampaign(CampaignDto dto) {
        if (null == dto) return null;

        Campaign result = null;

        if (dto.getCampaignId() != null) {
            result = (Campaign) hibSess.get(Campaign.class, dto.getCampaignId());
        } else {
            result = new Campaign();
            hibSess.save(result);
        }

        return result;
    }

    public OpeningHour fetchOpeningHour(OpeningHourDto dto) {
        if (null == dto) return null;

        OpeningHour result = null;

        if (dto.getOpeningHourId() != null) {
            result = (OpeningHour) hibSess.get(OpeningHour.class, dto.getOpeningHourId());
        } else {
            result = new OpeningHour();
            hibSess.save(result);
        }

        return result;
    }

    public CampaignsOpeningHour fetchCampaignOpeningHour(CampaignOpeningHourDto dto) {
        if (null == dto) return null;

        CampaignsOpeningHour result = null;

        if (dto.getCohId() != null) {
            result = (CampaignsOpeningHour) hibSess.get(CampaignsOpeningHour.class, dto.getCohId());
        } else {
            result = new CampaignsOpeningHour();
            hibSess.save(result);
        }

        return result;
    }

    public CallRecord fetchCallRecord(CallRecordDto dto) throws TpfGwtException {
        if (null == dto) return null;

        CallRecord res = null;

        if (dto.getCallId() != null) {
            res = (CallRecord) hibSess.get(CallRecord.class, dto.getCallId());
        } else {
            res = new CallRecord();
            // The new record is tied to its call list first, and that fetch can itself create a
            // list or throw on a duplicate list name. An existing record keeps its current list.
            res.setListId(fetchCallList(dto.getListId()));
            hibSess.save(res);
        }

        return res;
    }


    public CallLog fetchCallLog(CallLogDto dto) {
        if (null == dto) return null;

        CallLog res = null;

        if (dto.getLogId() != null) {
            res = (CallLog) hibSess.get(CallLog.class, dto.getLogId());
        } else {
            res = new CallLog();
            hibSess.save(res);
        }

        return res;
    }


    // -----------------------------------------------------------------------------
    // -- Some simple support methods to bind DTO <-> Containers --------------------
    // -----------------------------------------------------------------------------

    public int ii(Integer x) {
        // Null maps to 0, so unset DTO numbers can go into primitive fields. bb, dd and ss below
        // follow the same rule with false, 0.0 and the empty string.
        if (x == null) {
            return 0;
        } else {
            return x;
        }
    }

    public boolean bb(Boolean x) {
        if (null == x) {
            return false;
        } else {
            return x;
        }
    }

    public double dd(Double x) {
        if (null == x) {
            return 0D;
        } else {
            return x;
        }
    }

    public String ss(String x) {
        if (null == x) {
            return "";
        } else {
            // Unlike the other helpers, ss also trims, so " abc " gives "abc".
            return x.trim();
        }
    }


    // -----------------------------------------------------------------------------
    // -- Some simple assertions that are web-related -------------------------------
    // -----------------------------------------------------------------------------

    public boolean isFieldPresent(Class cl, String fieldName, String v) {
        // Runs an equality query on the named property and loads the matching rows only to test
        // for emptiness. A match in any row counts, including the row being edited.
        Criteria c = hibSess.createCriteria(cl);
        c.add(Restrictions.eq(fieldName, v));
        return !c.list().isEmpty();
    }

    public void assertFieldNotPresent(Class cl, String fieldName, String v) throws TpfGwtException {
        if (isFieldPresent(cl, fieldName, v)) {
            throw TpfGwtException.raiseAlert("Value '" + v +"' already present in database.");
        }
    }

    public void assertFieldNotEmptyNotPresent(Class cl, String fieldName, String v)
                throws TpfGwtException {

        // Blank input fails first: "   " becomes "" and raises the empty-field alert. The presence
        // check then uses v as passed, untrimmed.
        if (ss(v).trim().isEmpty()) {
            throw TpfGwtException.raiseAlert("Field " + fieldName + " cannot be empty.");
        }

        assertFieldNotPresent(cl, fieldName, v);
    }

}

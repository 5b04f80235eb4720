/*
 * Drives the JSON object-editor adaptors end to end: call sends one adaptor request through
 * TestApp.json with the admin account, ok insists on status OK and returns the results array, and
 * list flattens one field of those rows into a string. The factory helpers create a server, trunk,
 * endpoint, call list, campaign or opening hour and return the new row's id. Tests chain these
 * ids, since child rows name their parent in nested id objects and the parent argument scopes the
 * per-list and per-campaign editors. A referenced row answers ERROR_CONSTRAINT on delete, so each
 * test removes dependents before the rows they point at.
 */
package ch.garlevan.app.wombat.cfg;

import ch.garlevan.app.wombat.TestApp;
import ch.garlevan.app.wombat.TestDb;
import ch.garlevan.app.wombat.ui.shared.dto.CallLogDto;
import ch.garlevan.app.wombat.ui.shared.dto.CallRecordDto;
import ch.garlevan.app.wombat.ui.shared.dto.LogFactDto;
import ch.garlevan.app.wombat.ui.shared.msg.CallLogDto_PtoeMsg;
import ch.garlevan.app.wombat.ui.svr.api.json.BaseJsonAdaptor;
import ch.garlevan.app.wombat.ui.svr.api.json.adaptor.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.shared.messages.UserLoggedOnMsg;

import it.garlevan.tpf.SQL;

import java.sql.Connection;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The object editors through the JSON API pages: HTTP Basic logon, then the adaptor's message.
 */
public class EditorsJsonTest {

    /** Runs an adaptor as its page does; data is JSON written with single quotes. */
    static JsonNode call(BaseJsonAdaptor a, String mode, String parent, String data) throws Exception {
        // Swapping every single quote for a double quote lets the tests write JSON without
        // escapes, but it also means no value can contain an apostrophe.
        String body = TestApp.json(a, "admin", "admin", "mode", mode, "parent", parent,
                "data", data.replace('\'', '"')).body.toString();
        try {
            // If the body is not JSON, the AssertionError carries the raw body, so a failing test
            // shows what the page actually sent.
            return new ObjectMapper().readTree(body);
        } catch (Exception e) {
            throw new AssertionError(body);
        }
    }

    static JsonNode ok(BaseJsonAdaptor a, String mode, String parent, String data) throws Exception {
        JsonNode r = call(a, mode, parent, data);
        // The whole response is the failure message, so a refused request shows its status and any
        // error text.
        assertEquals(r.toString(), "OK", r.get("status").asText());
        return r.get("results");
    }

    /**
     * Takes a JSON Pointer such as "/cl/name" and joins each row's value with spaces; a path a row
     * lacks gives empty text. For example, rows with numbers 5552 and 5551 and "/number" give
     * "5552 5551". Callers that use contains are doing a substring check on this string.
     */
    static String list(JsonNode results, String field) {
        StringBuilder sb = new StringBuilder();
        for (JsonNode n : results) {
            sb.append(n.at(field).asText()).append(' ');
        }
        return sb.toString().trim();
    }

    static int astServer(String desc) throws Exception {
        // Mode "e" with no id in the data creates a row, and the reply's first row is the one
        // created, so its id is returned.
        return ok(new AsteriskSrvAdaptor(), "e", "", "{'description':'" + desc + "','ipAddress':'127.0.0.1','login':'w',"
                + "'port':5038,'unit_len':100,'msg_per_unit':10}").get(0).get("id").asInt();
    }

    static int trunk(String name, int ast) throws Exception {
        // The server is referenced as a nested {'id':n} object, which ties the trunk to it for the
        // constraint checks that follow.
        return ok(new TrunkAdaptor(), "e", "", "{'name':'" + name + "','dialstring':'SIP/${num}','capacity':5,"
                + "'astId':{'id':" + ast + "}}").get(0).get("trunkId").asInt();
    }

    static int endpoint(String desc, int ast) throws Exception {
        return ok(new EndPointAdaptor(), "e", "", "{'description':'" + desc + "','queueName':'q1','maxChannels':2,"
                + "'extension':'100','context':'from-internal','astId':{'id':" + ast + "}}").get(0).get("epId").asInt();
    }

    static int callList(String name) throws Exception {
        return ok(new ListAdaptor(), "e", "", "{'name':'" + name + "'}").get(0).get("listId").asInt();
    }

    static int campaign(String name) throws Exception {
        return ok(new CampaignAdaptor(), "e", "", "{'name':'" + name + "','priority':10,'dial_timeout':30000,"
                + "'timeStartHr':'000000','timeEndHr':'235959','timeDow':'1234567'}").get(0).get("campaignId").asInt();
    }

    static int openingHour(String name) throws Exception {
        // The opening hour is created with one rule inline in listRules.
        return ok(new OpeningHourAdaptor(), "e", "", "{'name':'" + name + "','listRules':[{'ruleName':'r1','onDow':'12345',"
                + "'fromHr':'0900','toHr':'1800','isOpen':true}]}").get(0).get("openingHourId").asInt();
    }

    @Test
    public void serversTrunksAndEndpointsAreEditedAndAServerInUseIsNotDeleted() throws Exception {
        int ast = astServer("pbx-a");
        // Sending "e" again with the existing id updates that row, and the reply reflects the new
        // address.
        JsonNode r = ok(new AsteriskSrvAdaptor(), "e", "", "{'id':" + ast + ",'description':'pbx-b','ipAddress':'10.0.0.1',"
                + "'login':'w','port':5038,'unit_len':100,'msg_per_unit':10}");
        assertEquals("10.0.0.1", r.get(0).get("ipAddress").asText());
        // The audit field holds the admin account's display name, which shows that the logon from
        // call reached the row's creator field.
        assertEquals("Administrator", r.get(0).get("sys_user_creazione").asText());

        int tr = trunk("tr-a", ast);
        int ep = endpoint("ep-a", ast);
        assertTrue(list(ok(new TrunkAdaptor(), "l", "", ""), "/name").contains("tr-a"));
        assertTrue(list(ok(new EndPointAdaptor(), "l", "", ""), "/description").contains("ep-a"));
        r = ok(new TrunkAdaptor(), "e", "", "{'trunkId':" + tr + ",'name':'tr-b','dialstring':'IAX/${num}','capacity':7,"
                + "'astId':{'id':" + ast + "}}");
        // Two fields are joined into one string so that a single assertion checks both.
        assertEquals("IAX/${num} 7", r.get(0).get("dialstring").asText() + " " + r.get(0).get("capacity").asInt());

        // The server is still used by the trunk and the endpoint.
        assertEquals("ERROR_CONSTRAINT", call(new AsteriskSrvAdaptor(), "d", "", "{'id':" + ast + "}").get("status").asText());

        // The trunk and the endpoint must go before the server, which otherwise stays in use.
        ok(new TrunkAdaptor(), "d", "", "{'trunkId':" + tr + "}");
        ok(new EndPointAdaptor(), "d", "", "{'epId':" + ep + "}");
        ok(new AsteriskSrvAdaptor(), "d", "", "{'id':" + ast + "}");
        // The negative contains check proves the server's last description is gone from the list.
        assertTrue(!list(ok(new AsteriskSrvAdaptor(), "l", "", ""), "/description").contains("pbx-b"));
    }

    @Test
    public void listsNumbersAndTheirCallLog() throws Exception {
        int li = callList("list-a");
        int other = callList("list-z");
        // p is the list id as text, passed as the parent so that the list record editor works
        // inside that list.
        String p = "" + li;
        // Renaming the list with an empty security key leaves it visible in the plain listing.
        ok(new ListAdaptor(), "e", "", "{'listId':" + li + ",'name':'list-b','securityKey':''}");
        assertTrue(list(ok(new ListAdaptor(), "l", "", ""), "/name").contains("list-b"));

        ok(new ListRecordAdaptor(), "e", p, "{'listId':{'listId':" + li + "},'number':'5551',"
                + "'attributes':[{'isInput':true,'attrName':'NAME','attrValue':'Ann'}]}");
        // The reply lists all of the parent's numbers, with the new 5552 first and 5551 after it.
        JsonNode nums = ok(new ListRecordAdaptor(), "e", p, "{'listId':{'listId':" + li + "},'number':'5552'}");
        assertEquals("5552 5551", list(nums, "/number"));
        // Row 0 is 5552, so its callId is the one edited and deleted below.
        int call = nums.get(0).get("callId").asInt();
        // Editing by callId changes 5552 into 5559 in place, and the order stays 5559 then 5551.
        ok(new ListRecordAdaptor(), "e", p, "{'callId':" + call + ",'listId':{'listId':" + li + "},'number':'5559'}");
        assertEquals("5559 5551", list(ok(new ListRecordAdaptor(), "l", p, ""), "/number"));
        // Row 1 is 5551, the only number created with attributes, so its first attribute is NAME.
        assertEquals("NAME", ok(new ListRecordAdaptor(), "l", p, "").get(1).at("/attributes/0/attrName").asText());

        // A call made for each list: the log of one list shows only its own call.
        try (Connection c = TestDb.connect()) {
            // Each pass adds one dimension row and then a fact row that takes MAX(id) from log_d,
            // the row just added. Only the pass for list li uses the real callId and 5559; the
            // other uses callId 0 and 7777.
            for (int l : new int[]{li, other}) {
                SQL.execSql(c, "INSERT INTO log_d (listId, listName, trunkId, trunkName, astId, astName, epId, epName, campId, campName,"
                        + " runId, runName, runStarted) VALUES (" + l + ", 'x', 0, '', 0, '', 0, '', 0, '', 0, '', NOW())");
                SQL.execSql(c, "INSERT INTO log_f (dimensions, callId, callNumber, numberDialed, attributes, attempted, waitPre, waitAfter, talk,"
                        + " statusCode, astChannel, astUnique, nRetry, statusExt, nextRetry, wombatId, subEp)"
                        + " SELECT MAX(id), " + (l == li ? call : 0) + ", '" + (l == li ? "5559" : "7777") + "', '', '', NOW(), 0, 0, 5,"
                        + " 'TERMINATED', '', '', 0, '', 0, '', '' FROM log_d");
            }
        }
        // The log of list li shows 5559 alone, so the 7777 row of the other list is filtered out.
        assertEquals("5559", list(ok(new CallLogByListAdaptor(), "l", p, ""), "/callNumber"));
        // The log of one number, as the GWT client asks for it.
        CallRecordDto number = new CallRecordDto();
        // The GWT log editor is filtered by the call id set inside its dependentView.
        number.setCallId(call);
        CallLogDto_PtoeMsg byNumber = new CallLogDto_PtoeMsg();
        byNumber.dependentView = new CallLogDto();
        ((CallLogDto) byNumber.dependentView).setCallId(number);
        // Reply 0 answers the logon and reply 1 the log request, which finds the single fact row
        // with talk 5.
        List<TpfMsg> r = TestApp.gwt(UserLoggedOnMsg.doLogon("-", "admin", "admin"), byNumber);
        assertEquals(1, ((CallLogDto_PtoeMsg) r.get(1)).list.size());
        assertEquals(5L, ((LogFactDto) ((CallLogDto_PtoeMsg) r.get(1)).list.get(0)).getTalk());

        // Deleting the record by callId leaves only 5551 in the list.
        ok(new ListRecordAdaptor(), "d", p, "{'callId':" + call + "}");
        assertEquals("5551", list(ok(new ListRecordAdaptor(), "l", p, ""), "/number"));
    }

    @Test
    public void campaignsAndTheirEndpointsTrunksListsHoursAndRules() throws Exception {
        int ast = astServer("pbx-c");
        int camp = campaign("camp-a");
        // The campaign id as text scopes every Campaign* editor below.
        String p = "" + camp;
        JsonNode r = ok(new CampaignAdaptor(), "e", "", "{'campaignId':" + camp + ",'name':'camp-b','priority':20,"
                + "'dial_timeout':30000,'timeStartHr':'080000','timeEndHr':'200000','timeDow':'12345'}");
        assertEquals("camp-b 20", r.get(0).get("name").asText() + " " + r.get(0).get("priority").asInt());

        int ep = endpoint("ep-c", ast);
        ok(new CampaignEpAdaptor(), "e", p, "{'epId':{'epId':" + ep + "}}");
        // The nested pointer reads the endpoint's description through the link row.
        assertEquals("ep-c", list(ok(new CampaignEpAdaptor(), "l", p, ""), "/epId/description"));
        int tr = trunk("tr-c", ast);
        ok(new CampaignTrunkAdaptor(), "e", p, "{'trunkId':{'trunkId':" + tr + "}}");
        assertEquals("tr-c", list(ok(new CampaignTrunkAdaptor(), "l", p, ""), "/trunkId/name"));
        // The trunk is used by the campaign.
        assertEquals("ERROR_CONSTRAINT", call(new TrunkAdaptor(), "d", "", "{'trunkId':" + tr + "}").get("status").asText());
        ok(new CampaignTrunkAdaptor(), "d", p, "{'trunkId':{'trunkId':" + tr + "}}");
        ok(new CampaignEpAdaptor(), "d", p, "{'epId':{'epId':" + ep + "}}");
        // Both link lists are summed, so 0 means both are empty.
        assertEquals(0, ok(new CampaignTrunkAdaptor(), "l", p, "").size() + ok(new CampaignEpAdaptor(), "l", p, "").size());

        int l1 = callList("cl-1"), l2 = callList("cl-2");
        ok(new CampaignListAdaptor(), "e", p, "{'cl':{'listId':" + l1 + "}}");
        // The reply holds both links in the order they were added.
        JsonNode lists = ok(new CampaignListAdaptor(), "e", p, "{'cl':{'listId':" + l2 + "}}");
        assertEquals("cl-1 cl-2", list(lists, "/cl/name"));
        // "mu" on the second link puts it first, as the next listing shows.
        ok(new CampaignListAdaptor(), "mu", p, "{'cclId':'" + lists.get(1).get("cclId").asText() + "'}");
        lists = ok(new CampaignListAdaptor(), "l", p, "");
        assertEquals("cl-2 cl-1", list(lists, "/cl/name"));
        // The list is used by the campaign.
        assertEquals("ERROR_CONSTRAINT", call(new ListAdaptor(), "d", "", "{'listId':" + l1 + "}").get("status").asText());
        // After the reorder, row 1 is cl-1, so this unlinks l1 and the list delete that follows
        // succeeds.
        ok(new CampaignListAdaptor(), "d", p, "{'cclId':'" + lists.get(1).get("cclId").asText() + "'}");
        ok(new ListAdaptor(), "d", "", "{'listId':" + l1 + "}");
        assertEquals("cl-2", list(ok(new CampaignListAdaptor(), "l", p, ""), "/cl/name"));

        int h1 = openingHour("oh-1"), h2 = openingHour("oh-2");
        ok(new CampaignOpeningHourAdaptor(), "e", p, "{'rule':{'openingHourId':" + h1 + "}}");
        JsonNode hrs = ok(new CampaignOpeningHourAdaptor(), "e", p, "{'rule':{'openingHourId':" + h2 + "}}");
        assertEquals("oh-1 oh-2", list(hrs, "/rule/name"));
        // "md" on the first link puts it last, so oh-2 now comes first.
        ok(new CampaignOpeningHourAdaptor(), "md", p, "{'cohId':" + hrs.get(0).get("cohId").asInt() + "}");
        hrs = ok(new CampaignOpeningHourAdaptor(), "l", p, "");
        assertEquals("oh-2 oh-1", list(hrs, "/rule/name"));
        // The opening hour is used by the campaign.
        assertEquals("ERROR_CONSTRAINT", call(new OpeningHourAdaptor(), "d", "", "{'openingHourId':" + h1 + "}").get("status").asText());
        // Row 1 is oh-1 after the reorder, so oh-2 is the link that remains.
        ok(new CampaignOpeningHourAdaptor(), "d", p, "{'cohId':" + hrs.get(1).get("cohId").asInt() + "}");
        assertEquals("oh-2", list(ok(new CampaignOpeningHourAdaptor(), "l", p, ""), "/rule/name"));

        ok(new CampaignRescheduleAdaptor(), "e", p, "{'status':'RS_BUSY','maxAttempts':3,'retryAfterS':60}");
        JsonNode rs = ok(new CampaignRescheduleAdaptor(), "e", p, "{'status':'RS_NOANSWER','maxAttempts':2,'retryAfterS':120}");
        assertEquals("RS_BUSY RS_NOANSWER", list(rs, "/status"));
        // "mu" on RS_NOANSWER, the second rule, puts it first.
        ok(new CampaignRescheduleAdaptor(), "mu", p, "{'rescheduleRuleId':" + rs.get(1).get("rescheduleRuleId").asInt() + "}");
        rs = ok(new CampaignRescheduleAdaptor(), "l", p, "");
        assertEquals("RS_NOANSWER RS_BUSY", list(rs, "/status"));
        // Row 1 is now RS_BUSY, and its maxAttempts becomes 9.
        ok(new CampaignRescheduleAdaptor(), "e", p, "{'rescheduleRuleId':" + rs.get(1).get("rescheduleRuleId").asInt()
                + ",'status':'RS_BUSY','maxAttempts':9,'retryAfterS':60}");
        // Row 0, RS_NOANSWER, is deleted, so only the edited rule remains and the listing shows 9.
        ok(new CampaignRescheduleAdaptor(), "d", p, "{'campaignId':" + camp + ",'rescheduleRuleId':" + rs.get(0).get("rescheduleRuleId").asInt() + "}");
        assertEquals("9", list(ok(new CampaignRescheduleAdaptor(), "l", p, ""), "/maxAttempts"));

        ok(new CampaignDispositionAdaptor(), "e", p, "{'onState':'TERMINATED','verb':'NONE','text':'d1'}");
        JsonNode ds = ok(new CampaignDispositionAdaptor(), "e", p, "{'onState':'RS_BUSY','verb':'NONE','text':'d2'}");
        // "md" on d1, the first disposition, moves it below d2.
        ok(new CampaignDispositionAdaptor(), "md", p, "{'dispositionId':" + ds.get(0).get("dispositionId").asInt() + "}");
        ds = ok(new CampaignDispositionAdaptor(), "l", p, "");
        assertEquals("d2 d1", list(ds, "/text"));
        // Row 0 is d2 after the reorder, so d1 is the one that remains.
        ok(new CampaignDispositionAdaptor(), "d", p, "{'campaignId':" + camp + ",'dispositionId':" + ds.get(0).get("dispositionId").asInt() + "}");
        assertEquals("d1", list(ok(new CampaignDispositionAdaptor(), "l", p, ""), "/text"));

        // The campaign is deleted while cl-2, oh-2, a reschedule rule and a disposition are still
        // attached, and it still succeeds.
        ok(new CampaignAdaptor(), "d", "", "{'campaignId':" + camp + "}");
        assertTrue(!list(ok(new CampaignAdaptor(), "l", "", ""), "/name").contains("camp-b"));
    }

    @Test
    public void openingHoursAreEditedWithTheirRules() throws Exception {
        int oh = openingHour("oh-a");
        // The edit sends two rules, and the reply holds exactly x and y, so the earlier rule r1 is
        // gone.
        JsonNode r = ok(new OpeningHourAdaptor(), "e", "", "{'openingHourId':" + oh + ",'name':'oh-b','comment':'c',"
                + "'listRules':[{'ruleName':'x','onDow':'67','fromHr':'1000','toHr':'1200','isOpen':false},"
                + "{'ruleName':'y','onDow':'1','fromHr':'0800','toHr':'0900','isOpen':true}]}");
        assertEquals("x y", list(r.get(0).get("listRules"), "/ruleName"));
        ok(new OpeningHourAdaptor(), "d", "", "{'openingHourId':" + oh + "}");
        assertTrue(!list(ok(new OpeningHourAdaptor(), "l", "", ""), "/name").contains("oh-b"));
    }
}

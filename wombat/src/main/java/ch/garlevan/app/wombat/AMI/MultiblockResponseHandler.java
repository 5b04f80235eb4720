package ch.garlevan.app.wombat.AMI;

import ch.garlevan.app.wombat.AMI.Commands.tools.MgrAction;
import ch.garlevan.app.wombat.AMI.Containers.AsteriskResponseBlock;
import ch.garlevan.app.wombat.AMI.Containers.ResponseBlocks;
import ch.garlevan.app.wombat.ui.shared.enums.BlockResponseState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* A Multi block request is made by multiple blocks.
* A block will start sooner or later with a Response: XXX and will terminate
* with another message.
* You can send multiple request at the same time: A multiblock response handler
* will make sure that you eventually get the complete response at some time.
*
*/

public class MultiblockResponseHandler {

    /**
     * Groups AMI blocks into responses by ActionID. Blocks that match no registered action are
     * passed on as single-block events.
     */
    static Logger logger = LoggerFactory.getLogger(MultiblockResponseHandler.class);

    /**
     * A running counter that stamps every block in arrival order. It is used later to sort the
     * output.
     */
    long sequenzaBloccoCorrente = 0;
    long timeStaleElementsLastCollected = 0;
    long runStaleCollectionEvery = 5 * 1000;

    Map<String, ResponseBlocks> blocksByActionId = new HashMap<String, ResponseBlocks>();

    List<AsteriskResponseBlock> events = new LinkedList<AsteriskResponseBlock>();

    public MultiblockResponseHandler() {}

    /**
     * A later register call with the same actionId replaces the earlier pending entry. An empty
     * completeMac means the first matching block completes the response.
     */
    public void register(final String actionId, final String completeMac, int staleAfterMs) {
        final long rightNow = System.currentTimeMillis();
        final ResponseBlocks b = new ResponseBlocks();
        b.actionId = actionId;
        b.closingBlock = completeMac;
        b.startedAt = rightNow;
        b.staleAfter = rightNow + staleAfterMs;

        b.blockState = BlockResponseState.IN_PROGRESS;
        blocksByActionId.put(actionId, b);
    }

    public void register(final MgrAction act) {
        final String actionId = act.getActionID();
        final String complete = act.getActionComplete();
        final int stale = act.getStaleTime();

        // Actions without an ActionID are never tracked, so their replies will be treated as
        // events.
        if (actionId.length() > 0) {
            register(actionId, complete, stale);
        }
    }

    public void processBlock(final AsteriskResponseBlock block) {

        block.setSequenceId(sequenzaBloccoCorrente++);

        if (block.isResponse()) {
            if (block.isResponseOk()) {
                // An error response closes its action at once with ASTERISK_ERROR.
                addToResponse(block, false);
            } else {
                addToResponse(block, true);
            }
        } else {
            // Not a response - is it's relative to an already seen action?
            final String actionID = block.getActionID();

            // If it has an action ID, and that was fired by us, we just add it to the response
            if (actionID.length() > 0 && blocksByActionId.containsKey(actionID)) {
                addToResponse(block, false);

            // Otherwise, it is an event.
            } else {
                events.add(block);
            }

        }

    }


    /**
     * All blocks, according to their type, are added to the main processing pile.
     * @param block asterisk parsed block
     * @param isError this is an error block
     */
    private void addToResponse(final AsteriskResponseBlock block, final boolean isError) {

        final String actionID = block.getActionID();

        // Responses whose ActionID was never registered, or has already completed, are dropped
        // silently.
        if (blocksByActionId.containsKey(actionID)) {

            final ResponseBlocks rb = blocksByActionId.get(actionID);
            rb.add(block);

            if (isError) {
                rb.blockState = BlockResponseState.ASTERISK_ERROR;
                rb.finishedAt = System.currentTimeMillis();

            } else if (rb.closingBlock.length() == 0) {
                rb.blockState = BlockResponseState.OK;
                rb.finishedAt = System.currentTimeMillis();

            } else if (rb.closingBlock.equalsIgnoreCase(block.getEvent())) {
                rb.blockState = BlockResponseState.OK;
                rb.finishedAt = System.currentTimeMillis();

            }

        }

    }

    /**
     * returns the current processed blocks.
     * All closed blocks are removed from processing and handed over. Events from asterisk
     * are wrapped as responses. This make processing slightly easier.
     *
     * @return
     */
    public List<ResponseBlocks> getCompletedElements() {
        final List<ResponseBlocks> ok = new ArrayList<ResponseBlocks>();
        final long rightNow = System.currentTimeMillis();

        // Split completed elements from processing elements.
        // Elements can be complete because we assume so, or because we expired it.
        Iterator<String> keyIterator = blocksByActionId.keySet().iterator();
        while (keyIterator.hasNext()) {
            final String actionId = keyIterator.next();
            final ResponseBlocks rb = blocksByActionId.get(actionId);

            // Expiry is only checked here, when results are collected. An open action is marked
            // STALE once the current time passes staleAfter, and is then handed over like a
            // completed one.
            if (!rb.blockState.isClosed()) {
                if (rightNow > rb.staleAfter) {
                    // Task is stale!
                    rb.blockState = BlockResponseState.STALE;
                    rb.finishedAt = rightNow;
                }
            }


            if (rb.blockState.isClosed()) {
                // Removes the entry through the iterator, so the map is not changed while it is
                // being iterated.
                keyIterator.remove();
                ok.add(rb);
            }
        }

        // Add events as valid blocks.
        for(AsteriskResponseBlock block:events) {
            final ResponseBlocks rb = new ResponseBlocks();
            // Events get a one-millisecond span ending at collection time. Their order still comes
            // from the sequence ids.
            rb.startedAt = rightNow -1;
            rb.finishedAt = rightNow;
            rb.blockState = BlockResponseState.CALL_EVENT;
            rb.add(block);
            ok.add(rb);

        }
        events.clear();

        // Sort elements by ID
        Collections.sort(ok, new Comparator<ResponseBlocks>() {

            public int compare(ResponseBlocks o1, ResponseBlocks o2) {
                // Completed responses and events are ordered by the sequence id of their earliest
                // block. The cast to int assumes adjacent ids differ by less than the int range.
                return  (int) (o1.minSequenceId - o2.minSequenceId);
            }
        });

        return ok;
    }


}

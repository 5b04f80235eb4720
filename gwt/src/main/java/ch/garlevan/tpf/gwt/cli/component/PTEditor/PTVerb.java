package ch.garlevan.tpf.gwt.cli.component.PTEditor;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * State of a PTEditor call: the LIST_* verbs work on the list, the EDIT_* verbs on a record.
 */
public enum PTVerb implements IsSerializable {

    LIST,
    LIST_SEARCH,
    LIST_NEWSORT,
    LIST_PREV,
    LIST_NEXT,
    LIST_REDISPLAY_LAST,
    EDIT_THIS_RECORD,
    EDIT_SAVE_SELECTED,
    EDIT_NEW_RECORD,
    EDIT_DELETE_SELECTED,
    EDIT_CLONE_SELECTED;

    public static boolean isList(PTVerb v) {
        return v.name().startsWith("LIST");
    }

}

/*
 * Finds a stored group by its recipient key by delegating to the group data in the manager's
 * SQLite storage bean; it keeps no state besides the manager.
 */
package io.pelvilin.equation.groups;

import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.EquationManager;

public class GroupService {

    private final EquationManager equation;

    public GroupService(EquationManager equation) {
        this.equation = equation;
    }

    public GroupRecord getGroupByRecipientKey(RecipientKey recipientKey) {
        return equation.getSqliteStorageBean().getGroupData().getGroupByRecipientKey(recipientKey);
    }
}

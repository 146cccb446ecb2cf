/*
 * Turns a decrypted group change into stored group state and user-visible info messages. process
 * reads the group row, writes timer, description and title changes through GroupData, and then,
 * for the timer, description, title, each added member, each removed member and each role change,
 * builds an InfoMessage, stores it as a message row through storeInfoMessage and notifies the
 * MessagingClient. Every info message from one change gets the same timestamp. announceNewGroup
 * only notifies the listener and writes nothing to the database.
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.group.GroupData;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.signal.util.UuidUtil;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;

import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.ServiceId;
import org.signal.storageservice.protos.groups.local.DecryptedGroupChange;
import org.signal.storageservice.protos.groups.local.DecryptedMember;
import org.signal.storageservice.protos.groups.local.DecryptedModifyMemberRole;

public class GroupChangeUtil {
    private static final Logger LOG = Logger.getLogger(GroupChangeUtil.class.getName());

    private final SqliteStorageBean sqliteStorageBean;
    private final GroupData groupData;
    private final MessagingClient messageListener;
    private final UserService userService;
    private final EquationManager wave;

    public GroupChangeUtil(EquationManager wave, UserService userService, SqliteStorageBean sqliteStorageBean, MessagingClient messageListener) {
        this.sqliteStorageBean = sqliteStorageBean;
        // GroupData is taken from the storage bean once, at construction, and reused for every
        // change.
        this.groupData = sqliteStorageBean.getGroupData();
        this.messageListener = messageListener;
        this.userService = userService;
        this.wave = wave;
    }

    /**
     * Inserts the info message as a message row from sender to the group recipient, reads that row
     * back by its returned key, converts it through EquationManager and hands it to
     * gotMessageRecord. The callers in this file ignore the returned record.
     */
    private MessageRecord storeInfoMessage (InfoMessage infoMessage, UserRecord sender, RecipientRecord groupRecipient, long timestamp) {

        var insert = new InsertMessageRequest();
        insert.setInfoMessage(infoMessage);


        insert.setSenderKey(sender.key());
        // The visible text comes from the InfoMessage type and its arguments, so the content is
        // left empty.
        insert.setContent("");
        insert.setReceiverKey(groupRecipient.key());
        // The received time is the local clock, while the timestamp is the one passed in for the
        // change.
        insert.setReceivedTimestamp(System.currentTimeMillis());
        insert.setTimestamp(timestamp);

        var insertedKey = sqliteStorageBean.getMessageData().insertMessage(insert);
        // The published record is built from the stored row rather than from the request.
        MessageDbRecord messageDbRecord = sqliteStorageBean.getMessageData().findByKey(insertedKey);
        MessageRecord messageRecord = wave.getMessageRecordFromDb(messageDbRecord);

        messageListener.gotMessageRecord(messageRecord);

        LOG.info("infoMessage sent");
        return messageRecord;
    }

    /**
     * A group change can do different things, like renaming, changing description, adding new people, removing people. Also make/break expiring messages.
     * We create InfoMessages for all these changes.
     * Also store updated group related stuff in group record.
     * @param change the actual change
     * @param sender the sender of this group message
     * @param groupRecipient the group recipient
     * @param timestamp message timestamp
     * @return updated group record
     */
    GroupRecord process(DecryptedGroupChange change, UserRecord sender, RecipientRecord groupRecipient,  final long timestamp) {

        LOG.finer("Process change "+change);


        // highly inefficient to get this every time a change processed but we want to be as up-to-date as possible
        GroupRecord group = groupData.getGroupByRecipientKey(groupRecipient.key());

        // In the timer branch the listener gets updateGroupRecord and then, through
        // storeInfoMessage, gotMessageRecord. Unlike the description and title branches, it does
        // not call gotInfoMessage.
        if (change.hasNewTimer()) {
            LOG.info("new timer!");
            int duration = change.getNewTimer().getDuration();
            groupData.modifyExpirationTime(group.key(), duration);
            // GroupRecord has changed so get it again
            group = groupData.getGroupByRecipientKey(groupRecipient.key());
            messageListener.updateGroupRecord(group);
            InfoMessage infoMessage = wave.createTimerInfoMessage(duration, sender.aci());
            storeInfoMessage(infoMessage, sender, groupRecipient, timestamp);
            LOG.info("infoMessage sent");
        }

        if (change.hasNewDescription()) {
            LOG.info("new description!");
            String desc = change.getNewDescription().getValue();
            groupData.updateDescription(group.key(), desc);
            InfoMessage infoMessage;
            // The _ME type is chosen when the sender's ACI equals the local account's ACI, and its
            // arguments hold only the text. Otherwise the arguments are the sender's service id
            // string followed by the text, for example {senderId, "new rules"}.
            if (wave.getAccount().getUser().aci().equals(sender.aci())) {
                infoMessage = new InfoMessage(InfoMessage.Type.INFO_GROUP_DESCRIPTION_ME,
                        new String [] {desc});
            } else {
                infoMessage = new InfoMessage(InfoMessage.Type.INFO_GROUP_DESCRIPTION_OTHER,
                        new String [] {sender.aci().toServiceIdString(), desc});
            }
            storeInfoMessage(infoMessage, sender, groupRecipient, timestamp);
            messageListener.gotInfoMessage(groupRecipient, timestamp, infoMessage);
        }

        // Follows the same me-or-other choice as the description branch, with the title as the
        // last argument.
        if (change.hasNewTitle()) {
            LOG.info("new title!");
            String title = change.getNewTitle().getValue();
            groupData.updateTitle(group.key(), title);
            InfoMessage infoMessage;
            if (wave.getAccount().getUser().aci().equals(sender.aci())) {
                infoMessage = new InfoMessage(InfoMessage.Type.INFO_GROUP_TITLE_ME,
                        new String [] {title});
            } else {
                infoMessage = new InfoMessage(InfoMessage.Type.INFO_GROUP_TITLE_OTHER,
                        new String [] {sender.aci().toServiceIdString(), title});
            }
            storeInfoMessage(infoMessage, sender, groupRecipient, timestamp);
            messageListener.gotInfoMessage(groupRecipient, timestamp, infoMessage);
        }

        // Each new member gets its own info message whose only argument is a resolved display
        // name. Three members added yields three stored rows and three notifications.
        List<DecryptedMember> newMembers = change.getNewMembersList();
        for (DecryptedMember member : newMembers) {
            LOG.info("new members!");
            String memberName = getMemberNameFromByteString(member.getAciBytes());
            InfoMessage infoMessage = new InfoMessage(InfoMessage.Type.INFO_MEMBER_NEW, new String [] {memberName});
            storeInfoMessage(infoMessage, sender, groupRecipient, timestamp);
            messageListener.gotInfoMessage(groupRecipient, timestamp, infoMessage);
        }

        // Removed members arrive as raw ACI bytes rather than DecryptedMember, so the bytes go
        // straight to name resolution.
        List<ByteString> removedMembers = change.getDeleteMembersList();
        for (ByteString member : removedMembers) {
            LOG.info("removed members!");
            String memberName = getMemberNameFromByteString(member);
            InfoMessage infoMessage = new InfoMessage(InfoMessage.Type.INFO_MEMBER_REMOVE, new String [] {memberName});
            storeInfoMessage(infoMessage, sender, groupRecipient, timestamp);
            messageListener.gotInfoMessage(groupRecipient, timestamp, infoMessage);
        }

        List<DecryptedModifyMemberRole> modroles = change.getModifyMemberRolesList();
        for (DecryptedModifyMemberRole role : modroles){
            String memberName = getMemberNameFromByteString(role.getAciBytes());
            // Every role change uses INFO_ROLE_ME, whoever sent it. The arguments are the member
            // name and the role's numeric value as decimal text, for example a role value of 2
            // becomes "2".
            InfoMessage infoMessage = new InfoMessage(InfoMessage.Type.INFO_ROLE_ME, new String [] {memberName, Integer.toString(role.getRoleValue())});
            storeInfoMessage(infoMessage, sender, groupRecipient, timestamp);
            messageListener.gotInfoMessage(groupRecipient, timestamp, infoMessage);
        }

        // Profile key changes are only logged at the finest level; they produce no message and no
        // storage update.
        List<DecryptedMember> modpk = change.getModifiedProfileKeysList();
        for (DecryptedMember dm: modpk){
            LOG.finest("PK changed for member with aci = " + UuidUtil.fromByteString(dm.getAciBytes()));
        }

        // The group is read again so the returned record includes the description and title writes
        // made above, not just the timer refresh.
        return groupData.getGroupByRecipientKey(groupRecipient.key());

    }


    /**
     * Converts the ACI bytes to a UUID, wraps it as an ACI and looks the user up. When no user is
     * found, the fixed placeholder text is returned instead of failing.
     */
    private String getMemberNameFromByteString(ByteString bs) {
        UUID uuid = UuidUtil.fromByteString(bs);
        ServiceId.Aci aci = new ServiceId.Aci(uuid);

        return userService.getUserByServiceId(aci).
                map(ur -> ur.name()).
                orElseGet(() -> "someone we don't know");
    }

    // create and publish an InfoMessage that informs user that a new group has been created. This doesn't come from
    // the server, it's just to make the UX more user friendly.
    void announceNewGroup(RecipientRecord groupRecipient, long timestamp) {
        // The argument array is empty, and the message is neither inserted nor passed through
        // storeInfoMessage, so it exists only in what the listener receives.
        InfoMessage infoMessage = new InfoMessage(InfoMessage.Type.INFO_GROUP_NEW_ME, new String [] {});
        messageListener.gotInfoMessage(groupRecipient, timestamp, infoMessage);
    }


}

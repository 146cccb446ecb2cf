/*
 * Reserves usernames on the server by hash and then confirms one with a zero-knowledge proof.
 * After a confirmation it writes the username to our own user and reloads the account. It also
 * uploads the username encrypted for a username link and stores the returned handle with the
 * entropy. Network and username errors are logged, and each method then returns null, false or
 * nothing.
 */
package io.pelvilin.equation.user;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.net.NetworkAPI;

import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.signal.libsignal.usernames.BaseUsernameException;
import org.signal.libsignal.usernames.Username;

/** Usernames reserved by hash and confirmed with a zk proof, and the username link. */
public class UsernameService {

    private static final Logger LOG = Logger.getLogger(UsernameService.class.getName());

    private final EquationManager equation;

    public UsernameService(EquationManager equation) {
        this.equation = equation;
    }

    /** Reserves the first available candidate for the nickname; null when none is available. */
    public Username reserve(String nickname) {
        try {
            // 3 and 32 are the nickname length bounds passed to libsignal, which builds several
            // candidate usernames from the nickname.
            List<Username> candidates = Username.candidatesFrom(nickname, 3, 32);
            // The hashes stay in the same order as the candidates, so an index into one list picks
            // the matching entry in the other.
            List<String> hashes = candidates.stream().map(u -> b64(u.getHash())).toList();
            Map<?, ?> answer = api().json("PUT", "/v1/accounts/username_hash/reserve", Map.of("usernameHashes", hashes), Map.class);
            // The server answers with the one hash it reserved, and its position in the hash list
            // picks the matching candidate.
            return candidates.get(hashes.indexOf((String) answer.get("usernameHash")));
        } catch (IOException | BaseUsernameException ex) {
            LOG.warning("No username reserved: " + ex);
            return null;
        }
    }

    /** Confirms a reserved username and stores it on our own user; false when refused. */
    public boolean confirm(Username username) {
        try {
            // Sends the hash with a proof generated from the username; a refusal comes back as an
            // IOException and returns false below.
            api().json("PUT", "/v1/accounts/username_hash/confirm", Map.of("usernameHash", b64(username.getHash()),
                    "zkProof", b64(username.generateProof())), Map.class);
        } catch (IOException | BaseUsernameException ex) {
            LOG.warning("Username not confirmed: " + ex);
            return false;
        }
        SqliteStorageBean bean = equation.getSqliteStorageBean();
        // The order matters: the username is stored on our user first, then the account record is
        // rebuilt from the ACI, and then the account is reloaded so getAccount sees the new name.
        bean.getUserData().setUsername(equation.getAccount().getUser().key(), username.getUsername());
        equation.getUserService().storeAccountFromAci(bean.account().getAci());
        equation.loadAccount();
        return true;
    }

    /** Uploads our username encrypted with the link's entropy (new when none) and stores the link. */
    public void updateLink(UsernameLink link) {
        SqliteStorageBean bean = equation.getSqliteStorageBean();
        try {
            Username username = new Username(bean.getUserData().findByKey(equation.getAccount().getUser().key()).username());
            // A given link with entropy is reused, so the encrypted value is made with that
            // entropy; otherwise libsignal creates new entropy.
            Username.UsernameLink l = link != null && link.entropy() != null ? username.generateLink(link.entropy()) : username.generateLink();
            Map<?, ?> answer = api().json("PUT", "/v1/accounts/username_link",
                    Map.of("usernameLinkEncryptedValue", b64(l.getEncryptedUsername())), Map.class);
            // The stored link pairs the handle the server returns with the entropy actually used,
            // which is needed to build the link again.
            bean.account().setUsernameLink(new UsernameLink(UUID.fromString((String) answer.get("usernameLinkHandle")), l.getEntropy()));
        } catch (IOException | BaseUsernameException ex) {
            LOG.warning("Username link not updated: " + ex);
        }
    }

    /** A stored user with exactly this username, or null. */
    public UserRecord search(String nickname) {
        // Only an exact stored username matches; no network lookup is made.
        UserDbRecord user = equation.getSqliteStorageBean().getUserData().findByUsername(nickname);
        return user == null ? null : equation.getUserService().getUserByUserKey(user.key());
    }

    private NetworkAPI api() {
        return equation.getSignalBridge().getNetworkAPI();
    }

    private static String b64(byte[] bytes) {
        // Uses the URL-safe alphabet without padding; a 32-byte hash becomes 43 characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}

/*
 * Fetches a user's profile by ACI on a background task and decrypts its text fields with the
 * profile key. It then stores the result through the user service. The returned future completes
 * when the profile is stored, or completes exceptionally when fetching or decryption fails.
 */
package io.pelvilin.equation.user;

import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.storage.StorageSync;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;

/**
 * Fetches a user's profile and stores it decrypted with the profile key (AES-256-GCM, value =
 * 12-byte nonce | ciphertext+tag, zero-padded plaintext).
 */
public class ProfileService {

    private static final Logger LOG = Logger.getLogger(ProfileService.class.getName());

    private final EquationManager equation;

    public ProfileService(EquationManager equation) {
        this.equation = equation;
    }

    public CompletableFuture<Void> retrieveAndStore(ServiceId.Aci aci, byte[] profileKey) {
        // Without a profile key nothing can be decrypted, so the call returns an already completed
        // future and makes no request.
        if (profileKey == null) {
            return CompletableFuture.completedFuture(null);
        }
        // Runs on the common pool; checked failures are wrapped in CompletionException so the
        // future completes exceptionally instead of losing them.
        return CompletableFuture.runAsync(() -> {
            try {
                SignalServiceProfile encrypted = equation.getSignalBridge().getNetworkAPI()
                        .json("GET", "/v1/profile/" + aci.toServiceIdString(), null, SignalServiceProfile.class);
                // A fresh profile is built, so only the three decrypted texts, the avatar and the
                // identity key reach storage; other fields of the fetched profile are dropped.
                SignalServiceProfile profile = new SignalServiceProfile();
                profile.name = decrypt(profileKey, encrypted.name);
                profile.about = decrypt(profileKey, encrypted.about);
                profile.aboutEmoji = decrypt(profileKey, encrypted.aboutEmoji);
                // The avatar and identity key are passed on as fetched, without decryption.
                profile.avatar = encrypted.avatar;
                profile.identityKey = encrypted.identityKey;
                equation.getUserService().storeProfile(aci, profile, profileKey);
                LOG.info("Stored profile of " + aci);
            } catch (IOException | GeneralSecurityException ex) {
                throw new CompletionException(ex);
            }
        });
    }

    /**
     * Base64-decodes and decrypts one field; null or empty input gives null, so missing fields
     * stay unset.
     */
    private static String decrypt(byte[] profileKey, String value) throws GeneralSecurityException {
        if (value == null || value.isEmpty()) {
            return null;
        }
        byte[] plain = StorageSync.decrypt(profileKey, Base64.getDecoder().decode(value));
        int end = plain.length;
        // Trims trailing zero padding; for example "Ann" followed by five zero bytes ends at 3 and
        // gives "Ann". An all-zero plaintext gives an empty string.
        while (end > 0 && plain[end - 1] == 0) {
            end--;
        }
        return new String(plain, 0, end, StandardCharsets.UTF_8);
    }
}

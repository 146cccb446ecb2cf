/*
 * Encrypts outgoing attachment files, and verifies and decrypts downloaded blobs, in the layout of
 * the class comment. It also picks local file paths for incoming attachments and downloads
 * transfer archives. On the way out, createAttachmentStream reads the whole file into memory,
 * draws a fresh key and IV, encrypts with the key's first half and MACs with its second half. On
 * the way in, storeAttachmentFromRecord fetches the blob through the network API and hands it to
 * decrypt, which checks length, digest and MAC before decrypting. Crypto failures surface as
 * IOException.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;
import io.pelvilin.equation.attachment.SignalServiceAttachmentStream;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.net.NetworkAPI;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.whispersystems.signalservice.api.InvalidMessageStructureException;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/**
 * Attachments in Signal's format: a 64-byte key (AES-256 | HMAC-SHA256), blob = IV | AES-CBC
 * ciphertext | MAC, digest = SHA-256 of the blob.
 */
public class AttachmentUtil {

    private static final Logger LOG = Logger.getLogger(AttachmentUtil.class.getName());
    /**
     * One shared generator for all attachment keys and IVs.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Byte lengths of the IV prefix and the HMAC-SHA256 tag suffix.
     */
    private static final int IV = 16, MAC = 32;

    public static SignalServiceAttachmentStream createAttachmentStream(Attachment attachment, NetworkAPI networkAPI) throws IOException {
        byte[] plaintext = Files.readAllBytes(attachment.getPath());
        // Bytes 0-31 are the AES key and bytes 32-63 the HMAC key, split this way in both init and
        // mac.
        byte[] key = new byte[64];
        byte[] iv = new byte[IV];
        RANDOM.nextBytes(key);
        RANDOM.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(iv));
            byte[] ciphertext = cipher.doFinal(plaintext);
            // For example, a 100-byte file pads to 112 ciphertext bytes, so the blob is 16 + 112 +
            // 32 = 160 bytes.
            byte[] blob = new byte[IV + ciphertext.length + MAC];
            System.arraycopy(iv, 0, blob, 0, IV);
            System.arraycopy(ciphertext, 0, blob, IV, ciphertext.length);
            // The MAC covers the IV and the ciphertext only; the MAC slot is still zero when mac
            // reads the buffer, but it lies outside the range that mac reads.
            System.arraycopy(mac(key, blob, IV + ciphertext.length), 0, blob, IV + ciphertext.length, MAC);
            // A null content type falls back to a generic binary type.
            String contentType = attachment.getContentType() == null ? "application/octet-stream" : attachment.getContentType();
            // The digest is taken over the finished blob, MAC included. The size passed is the
            // plaintext length before padding.
            return new SignalServiceAttachmentStream(blob, key, MessageDigest.getInstance("SHA-256").digest(blob),
                    plaintext.length, contentType, attachment.getPath().getFileName().toString());
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }

    /** Where an incoming attachment goes: its file name (without directories) or a random one. */
    public static Attachment createAttachmentFromPointer(SignalServiceAttachmentPointer pointer, Path destinationDir) throws InvalidMessageStructureException {
        // Keeps only the text after the last slash, so "a/b/c.png" becomes "c.png". A missing
        // name, or one that ends in a slash, gives an empty string.
        String name = pointer.getFileName().map(n -> n.substring(n.lastIndexOf('/') + 1)).orElse("");
        // Empty, "." and ".." would resolve to the directory itself or its parent, so they get a
        // random name instead.
        if (name.isEmpty() || name.equals("..") || name.equals(".")) {
            name = "rnd" + UUID.randomUUID();
        }
        return new Attachment(destinationDir.resolve(name), pointer.getContentType());
    }

    /** Downloads the blob, checks digest and MAC, decrypts and writes the record's file. */
    public static void storeAttachmentFromRecord(AttachmentRecord record, EquationManager equation) throws IOException {
        SignalServiceProtos.AttachmentPointer pointer = record.pointer();
        // The whole blob is read into memory and decrypted in one piece.
        byte[] blob = equation.getSignalBridge().getNetworkAPI().call("GET", "/v1/attachments/" + pointer.getCdnKey(), null);
        byte[] plaintext = decrypt(pointer.getKey().toByteArray(), pointer.getDigest().toByteArray(), blob);
        Path path = Path.of(record.path());
        // toAbsolutePath keeps getParent non-null even when the path is a bare file name; missing
        // directories are created.
        Files.createDirectories(path.toAbsolutePath().getParent());
        Files.write(path, plaintext);
        LOG.info("Stored attachment at " + path);
    }

    public static void storeAttachmentBackup(String transferUrl, Path destination) throws IOException {
        try {
            // The body handler streams the response body into the destination file, and the status
            // is checked afterwards.
            HttpResponse<Path> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(transferUrl)).build(),
                    HttpResponse.BodyHandlers.ofFile(destination));
            if (response.statusCode() != 200) {
                throw new IOException("Transfer archive download failed: " + response.statusCode());
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before wrapping the exception, so callers can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }
    }

    private static byte[] decrypt(byte[] key, byte[] digest, byte[] blob) throws IOException {
        try {
            // The smallest valid blob is IV + one 16-byte AES block + MAC = 64 bytes. A shorter
            // blob, or a key that is not 64 bytes, is rejected before any hashing.
            if (key.length != 64 || blob.length < IV + 16 + MAC) {
                throw new IOException("Invalid attachment");
            }
            // The digest is checked first, over the whole blob, and then the MAC. Both comparisons
            // use MessageDigest.isEqual, whose timing does not depend on where the bytes differ.
            if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(blob), digest)) {
                throw new IOException("Attachment digest mismatch");
            }
            // Offset where the MAC starts. In a 160-byte blob, the MAC is bytes 128-159 and the
            // ciphertext is bytes 16-127.
            int length = blob.length - MAC;
            if (!MessageDigest.isEqual(mac(key, blob, length), Arrays.copyOfRange(blob, length, blob.length))) {
                throw new IOException("Attachment MAC mismatch");
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(blob, 0, IV));
            // Decrypts length - IV bytes, starting right after the IV. Bad padding is a
            // GeneralSecurityException and so comes out as IOException.
            return cipher.doFinal(blob, IV, length - IV);
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * HMAC-SHA256 keyed with bytes 32-63 of the attachment key, over the first length bytes of
     * data.
     */
    private static byte[] mac(byte[] key, byte[] data, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, 32, 32, "HmacSHA256"));
        mac.update(data, 0, length);
        return mac.doFinal();
    }
}

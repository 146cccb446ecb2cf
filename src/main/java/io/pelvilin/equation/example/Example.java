package io.pelvilin.equation.example;

import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.RegistrationResponse;

import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.SignalServer;

/**
 * The app's part, and no more: two accounts on the Signal server stand-in (started here on a free
 * port of 127.0.0.1, or the one whose URL is the second argument); the first sends the second the
 * message given as the first argument, and the second's client prints it.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String text = args.length > 0 ? args[0] : "Hello from Equation";
        // Port 0 lets the OS pick a free port; the URL uses the port actually bound.
        String url = args.length > 1 ? args[1] : "http://127.0.0.1:" + SignalServer.start(0).port();
        // Only bob's listener gets this latch, so only his receipt ends the wait.
        CountDownLatch received = new CountDownLatch(1);
        EquationManager alice = start(url, "alice", null);
        EquationManager bob = start(url, "bob", received);
        // Alice looks bob up by his ACI to get a recipient key to send to.
        alice.sendMessage(alice.getUserService().getOrCreateUserByServiceId(bob.getAccount().getUser().aci()).recipient().key(), new Message(text));
        // Exit code 1 when nothing arrived within two minutes.
        boolean done = received.await(2, TimeUnit.MINUTES);
        alice.shutdown();
        bob.shutdown();
        System.exit(done ? 0 : 1);
    }

    static EquationManager start(String url, String name, CountDownLatch received) throws Exception {
        EquationManager manager = new EquationManager(Files.createTempDirectory(name), Map.of("server.url", url));
        manager.initialize();
        // +1555 followed by 1000000 to 9999998, always seven digits, so two accounts rarely share
        // a number.
        RegistrationResponse response = manager.registerAccount("+1555" + (1000000 + (long) (Math.random() * 8999999)), null, "sms");
        // The registration response carries the code, so no SMS has to be read.
        manager.confirmRegistrationCode(response.verificationCode());
        manager.setMessageListener(new MessagingClient() {
            @Override
            public void gotMessageRecord(MessageRecord message) {
                // Ignores messages whose sender is this account itself.
                if (!message.sender().key().equals(manager.getAccount().getUser().key())) {
                    System.out.println(name + " got \"" + message.body() + "\" from " + message.sender().aci().toServiceIdString());
                    // Alice's listener has no latch.
                    if (received != null) {
                        received.countDown();
                    }
                }
            }
        });
        // The listener is set first so messages received once listening starts reach it.
        manager.startListening();
        return manager;
    }
}

// Stand-in for the Signal service library's profile as the server returns it (JSON), with the
// name, about and emoji fields.
package org.whispersystems.signalservice.api.profiles;

public class SignalServiceProfile {

    public String name;
    public String about;
    public String aboutEmoji;
    public String avatar;
    public String identityKey;
}

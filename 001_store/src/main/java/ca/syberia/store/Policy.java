/*
 * A named policy value tied to a channel pattern, stored as three UTF strings in the order
 * pattern, name, value.
 */
package ca.syberia.store;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** For controlling stores/channels/packets */
public class Policy {
    String chanRegExp;
    String name, value;

    public Policy(String channelRegularExpression, String policyName, String policyValue) {
        chanRegExp = channelRegularExpression;
        name = policyName;
        value = policyValue;
    }

    public Policy(DataInput file) throws IOException {
        // Reads the strings in the order write produced them.
        read(file);
    }

    public void write(DataOutput file) throws IOException {
        // A null field, or one encoding past 65535 bytes, makes writeUTF throw.
        file.writeUTF(chanRegExp);
        file.writeUTF(name);
        file.writeUTF(value);
    }

    public void read(DataInput file) throws IOException {
        chanRegExp = file.readUTF();
        name = file.readUTF();
        value = file.readUTF();
    }

    public String getChanRegExp() {
        return chanRegExp;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

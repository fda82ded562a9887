/*
 * Keeps an in-memory list of policies, each a target pattern, a name and a value. Values are found
 * either by the exact pattern text or by testing a URL against each stored pattern with
 * StoreUtil.doesURLMatch. Every lookup scans in insertion order and returns the first hit, or
 * null. save writes a short count followed by each policy, and load reads that count and appends
 * the policies it reads.
 */
package ca.syberia.store;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

public class PolicyManager {

  ArrayList policies = new ArrayList();

  public PolicyManager () {
  }

  /**
   * There is no duplicate check: adding the same pattern and name twice keeps both entries, and
   * lookups see only the earlier one.
   */
  public void addPolicy(String targetRegExp, String name, String value) {
    policies.add(new Policy(targetRegExp,name,value));
  }

  public void removePolicy(String targetRegExp, String name) {
    for (int i=0; i < policies.size(); i++) {
      Policy policy = (Policy) policies.get(i);
      if (policy.getChanRegExp().equals(targetRegExp)&& policy.getName().equals(name)) {
        policies.remove(i);
        // Steps back so the element that shifted into slot i is tested too, and adjacent matches
        // are not skipped.
        i--;
      }
    }
  }

  public void removePolicies(String targetRegExp) {
    for (int i=0; i < policies.size(); i++) {
      Policy policy = (Policy) policies.get(i);
      if (policy.getChanRegExp().equals(targetRegExp)) {
        policies.remove(i);
        i--;
      }
    }
  }

  public String getPolicy(String targetRegExp, String name) {
    for (int i=0; i < policies.size(); i++) {
      Policy policy = (Policy) policies.get(i);
      if (policy.getChanRegExp().equals(targetRegExp)&& policy.getName().equals(name)) {
        return policy.getValue();
      }
    }
    return null;
  }

  public String getPolicy(URL chanUri, String name) {
    for (int i=0; i < policies.size(); i++) {
      Policy policy = (Policy) policies.get(i);
      if (StoreUtil.doesURLMatch(chanUri,policy.getChanRegExp())&& policy.getName().equals(name)) {
        return policy.getValue();
      }
    }
    return null;
  }

  public void save(DataOutput file) throws IOException {
    file.writeShort(policies.size());
    for (int i=0; i < policies.size(); i++) {
      Policy policy = (Policy) policies.get(i);
      policy.write(file);
    }
  }

  public void load(DataInput file) throws IOException {
    int numberPolicies = file.readShort();
    for (int i=0; i < numberPolicies; i++) {
      Policy policy = new Policy(file);
      policies.add(policy);
    }
  }
}

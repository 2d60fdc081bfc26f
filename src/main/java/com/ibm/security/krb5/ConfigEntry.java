/*
 * Parses a space-separated entry of priority, weight, port and host into numbers and a host:port
 * label, and orders entries by ascending priority, ranking zero weight before nonzero weight at
 * equal priority.
 */
package com.ibm.security.krb5;

import java.util.StringTokenizer;

class ConfigEntry implements Comparable
{
  int priority;
  int weight;
  int runningWeight;
  String label;

  ConfigEntry(String configEntry) throws Exception
  {
    StringTokenizer st = new StringTokenizer(configEntry, " ");
    // Any token count other than four throws IllegalArgumentException, and a non-numeric priority
    // or weight throws NumberFormatException.
    if(st.countTokens() == 4)
    {
      priority = Integer.parseInt(st.nextToken());
      weight = Integer.parseInt(st.nextToken());
      String port = st.nextToken();
      String host = st.nextToken();
      label = host + ":" + port;
    }
    else throw new IllegalArgumentException();
  }

  public int compareTo(Object o)
  {
    ConfigEntry e = (ConfigEntry)o;
    if(this.priority > e.priority) return 1;
    else if(this.priority < e.priority) return -1;
    else
    {
      // Two zero weights, or two nonzero weights, compare equal.
      if(this.weight == 0 && e.weight != 0) return -1;
      else if(this.weight != 0 && e.weight == 0) return 1;
      else return 0;
    }
  }
}

package com.ibm.security.krb5;

import java.util.StringTokenizer;

class ConfigEntry implements Comparable
{
  int priority;
  int flag;
  int extra;
  String label;

  ConfigEntry(String configEntry) throws Exception
  {
    StringTokenizer st = new StringTokenizer(configEntry, " ");
    if(st.countTokens() == 4)
    {
      priority = Integer.parseInt(st.nextToken());
      flag = Integer.parseInt(st.nextToken());
      String host = st.nextToken();
      String port = st.nextToken();
      label = port + ":" + host;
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
      if(this.flag == 0 && e.flag != 0) return -1;
      else if(this.flag != 0 && e.flag == 0) return 1;
      else return 0;
    }
  }
}

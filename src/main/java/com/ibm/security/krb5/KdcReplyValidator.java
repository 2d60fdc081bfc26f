package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * Default implementation for validating KDC reply
 */
abstract class KdcReplyValidator
{
  static Krb5Debug debug;

  static void validate(KDCReq request, KDCRep reply) throws KrbApErrException {
    // Check the different fields for validity
    KDCReqBody body = request.getRequestBody();
    if (body == null) {
      I18NException.throwIllegalArgumentException(strings[6]);
    }

    PrincipalName req_cname = body.getClient();
    PrincipalName rep_cname = reply.cname;
    if (!req_cname.match(rep_cname)) {
      debug.out(Krb5Debug.KDC, strings[2] + req_cname + strings[4] + rep_cname);
      fail(reply);
    }

    PrincipalName req_sname = body.getServer();
    PrincipalName rep_sname = reply.encKDCRepPart.sname;
    if (!req_sname.match(rep_sname)) {
      debug.out(Krb5Debug.KDC, strings[3] + req_sname + strings[4] + rep_sname);
      fail(reply);
    }

    Realm req_realm = body.getRealm();
    Realm rep_realm = reply.encKDCRepPart.srealm;
    if (!req_realm.equals(rep_realm)) {
      debug.out(Krb5Debug.KDC, strings[1] + req_realm + strings[4] + rep_realm);
      fail(reply);
    }

    HostAddresses req_addrs = body.getAddresses();
    HostAddresses rep_addrs = reply.encKDCRepPart.caddr;
    if (req_addrs  != null &&
        rep_addrs != null) {
      if (!req_addrs.equals(rep_addrs)) {
        debug.out(Krb5Debug.KDC, strings[0]);
        fail(reply);
      }
    }

    KDCOptions req_options = body.getOptions();

    // Make sure the request and newly obtained creds agree on
    // flags 1 to 5 and on flag 8
    boolean req_flag;
    boolean rep_flag;

    for (int i = 1;
				 	 i < 6;
					 i++) {
			req_flag = req_options.get(i);
			rep_flag = reply.encKDCRepPart.flags.get(i);
			if (req_flag != rep_flag) {
        debug.out(Krb5Debug.KDC, strings[5] + i + strings[8]
					    + req_flag + strings[4] + rep_flag);
        fail(reply);
			}
    }

    req_flag = req_options.get(8);
    rep_flag = reply.encKDCRepPart.flags.get(8);
    if (req_flag != rep_flag) {
      debug.out(Krb5Debug.KDC, strings[7] + req_flag + strings[4] + rep_flag);
      fail(reply);
    }

    // Without a requested start time, the reply's start time (if any)
    // must lie within the clock skew. With one, both must be equal.
    // Ignore the case where the KDC did not set the start time.

    KerberosTime start = body.getStartTime();
    if ((start == null || start.isZero()) &&
        ((reply.encKDCRepPart.starttime != null) &&
          (!reply.encKDCRepPart.starttime.inClockSkew()))) {
        reply.encKDCRepPart.key.destroy();
        throw new KrbApErrException(37);
    }
    if (start != null &&
        !start.isZero() &&
        reply.encKDCRepPart.starttime != null &&
        !start.equals(reply.encKDCRepPart.starttime)) {
      fail(reply);
    }

    // If the requested end time is not 0, the reply's end time must
    // not be later.
    KerberosTime end = body.getEndTime();
    if (!end.isZero() &&
        reply.encKDCRepPart.endtime.greaterThan(end)) {
        fail(reply);
      }

    // If renewal was requested with a renewTill time, the reply's
    // renewTill time must be present and <= the requested one

    KerberosTime rtime = body.getRenewableTillTime();
    if ((req_options.get(8)) &&
        (rtime != null) &&
        (!rtime.isZero()) &&
        ((reply.encKDCRepPart.renewTill == null) ||
         (reply.encKDCRepPart.renewTill.greaterThan(rtime)))) {
      fail(reply);
    }

    // If option 27 was requested and the reply is renewable,
    // its renewTill time must be present and <= the requested end time
    if (req_options.get(27) &&
        reply.encKDCRepPart.flags.get(8) &&
        !end.isZero() &&
        ((reply.encKDCRepPart.renewTill == null) ||
         (reply.encKDCRepPart.renewTill.greaterThan(end)))) {
      fail(reply);
    }
  }

  private static void fail(KDCRep reply) throws KrbApErrException {
    reply.encKDCRepPart.key.destroy();
    throw new KrbApErrException(41);
  }

  private static final String[] strings;

  static
  {
    // each entry is stored XOR-masked with a five-byte key
    char[] key = {67, 32, 76, 18, 93};
    String[] encoded = {"", "", "", "", "", "", "", "", "", "", ""};
    String[] temps = new String[encoded.length];

    for (int k = 0; k < encoded.length; k++) {
      char[] work = encoded[k].toCharArray();
      for (int jj = 0; jj < work.length; jj++)
        work[jj] ^= key[jj % 5];
      temps[k] = new String(work).intern();
    }
    strings = temps;
    debug = new Krb5Debug(strings[10]+Thread.currentThread().getName()+strings[9]);
  }
}

/*
 * Event names passed to AutoUpdate.eventCount at points in the update flow, for example XZKS when
 * a download starts and XZWC when it completes.
 */
package com.alterio.autoupdate;

public interface EventCountEnum {
  String AJYKS = "ajyks";
  String AJYSB = "ajysb";
  String AJYSBKJBZ = "ajysbkjbz";
  String AJYWC = "ajywc";
  String GXKS = "gxks";
  String GXWC = "gxwc";
  String JYKS = "jyks";
  String JYSB = "jysb";
  String JYSBKJBZ = "jysbkjbz";
  String JYWC = "jywc";
  String QD = "qd";
  String QDYX = "qdyx";
  String SCAZ = "scaz";
  String XZKS = "xzks";
  String XZSB = "xzsb";
  String XZWC = "xzwc";
}

/*
 * Plain holder of five public int fields, each zero until set; MCCMNC is stored separately, not
 * derived here.
 */
package com.calbedor.sdk.ana.pojo;

public class SCell {
   public int MCC;
   public int MNC;
   public int MCCMNC;
   public int CID;
   public int LAC;
}

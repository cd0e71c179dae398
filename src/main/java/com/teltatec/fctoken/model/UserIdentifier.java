/*
 * Keys for the user ids the aspect stores; toString gives USERID and FCUSERID.
 */
package com.teltatec.fctoken.model;

public enum UserIdentifier {
	USERID,
	FCUSERID;
}

/*
 * The kinds of contact row; ContactActivity opens an action for every kind except FAX.
 */
package de.solvetra.verkehrsrecht;

public enum ContactType
{
	ADDRESS, FAX, MAIL, WEB, PHONE
}

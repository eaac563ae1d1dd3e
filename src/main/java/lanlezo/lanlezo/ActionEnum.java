/*
 * Hosts accepted in app: links, matched by exact, case-sensitive name.
 */
package lanlezo.lanlezo;

public enum ActionEnum {
    getid, clearcache, location, image, debug, home, closeapp
}

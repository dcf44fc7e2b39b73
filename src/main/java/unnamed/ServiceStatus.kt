/*
 * The states a virtual user can be in; ENABLE is the only one.
 */
package unnamed

/** State of a virtual user (FUserInfo.status); a user is created ENABLE. */
enum class ServiceStatus {
    ENABLE,
}

package bap.pp.util;

/** Platform stand-in: the platform-package twin of bap.util.AuthInfoUtil. */
public class AuthInfoUtil extends bap.util.AuthInfoUtil {
}

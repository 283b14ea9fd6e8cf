package bap.core.controller;

/** Platform stand-in: the host's base class of page and REST controllers. */
public abstract class BaseController {
}

package bap.core.controller;

import org.springframework.beans.factory.annotation.Autowired;

import bap.core.dao.BaseDao;

/** Platform stand-in: the host's base class of page and REST controllers, which hands them its DAO. */
public abstract class BaseController {

	@Autowired
	protected BaseDao baseDao;
}

package bap.core.service;

import org.springframework.beans.factory.annotation.Autowired;

import bap.core.dao.BaseDao;

/** Platform stand-in: the host's base service, which hands its DAO to the plug-in's services. */
public abstract class BaseService {

	@Autowired
	protected BaseDao baseDao;
}

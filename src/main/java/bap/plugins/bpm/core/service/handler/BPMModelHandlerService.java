package bap.core.service.handler.placeholder_never_used;

/*
 * Declares the hooks a business module supplies to the workflow: loading a business object by id,
 * deriving its code and title, user and assignee lists, a waiting-job callback, SMS sending, and
 * validation of submitted form variables.
 */
package bap.plugins.bpm.prorun.service;

import bap.pp.core.staff.domain.Staff;

import java.util.List;
import java.util.Map;

public interface  BPMBusinessService {
    Object getBusObject(String businessId);

    String getBusCode(Object busObject);

    public String getBusTitle(Object busObject);

    void waitJobManager(String proInstId, String businessId, String busCode);

    public List<String> getUserIdList(String businessId, String busCode);

    void sendSMS(String message, String mobile);

    List<Staff> getAssigneeFromBus(String businessId, List<Staff> staffList);

    boolean validationUserFormData(Map<String, Object> variables);
}

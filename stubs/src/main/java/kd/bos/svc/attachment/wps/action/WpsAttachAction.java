/*
 * Stand-in for the platform's WPS attachment action kd.bos.svc.attachment.wps.action.WpsAttachAction,
 * which the Wps*Filter classes load by name (called members only). Each method answers JSON naming
 * what it received and throws when the parameter fileId is missing (see stubs.web.ActionAnswer).
 */
package kd.bos.svc.attachment.wps.action;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import stubs.web.ActionAnswer;

public class WpsAttachAction {

    public void createNewFileForWps(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ActionAnswer.answer("createNewFileForWps", request, response);
    }

    public void getUserInfoForWps(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ActionAnswer.answer("getUserInfoForWps", request, response);
    }

    public void history(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ActionAnswer.answer("history", request, response);
    }

    public void online(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ActionAnswer.answer("online", request, response);
    }

    public void renameForWps(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ActionAnswer.answer("renameForWps", request, response);
    }

    public void saveFileForWps(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ActionAnswer.answer("saveFileForWps", request, response);
    }

    public void version(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ActionAnswer.answer("version", request, response);
    }
}

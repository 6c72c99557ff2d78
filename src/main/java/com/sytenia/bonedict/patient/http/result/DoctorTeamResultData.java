/*
 * Payload of DoctorTeamResult: the team id and its list of TeamDoctor entries.
 */
package com.sytenia.bonedict.patient.http.result;

import com.sytenia.bonedict.patient.entity.TeamDoctor;

import java.util.List;

public class DoctorTeamResultData {

    public List<TeamDoctor> doctors;

    public String teamId;
}

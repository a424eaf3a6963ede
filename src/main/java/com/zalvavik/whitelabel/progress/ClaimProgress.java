package com.zalvavik.whitelabel.progress;

import android.content.res.Resources;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.callback.Progress;

/**
 * Progress of one claim over its phases: preparing the attached file, uploading it, and waiting
 * for the server's answer. The listener gets the whole claim's progress in percent; each phase
 * takes an equal share. Progress reported through setProgress (by the upload) counts for the
 * current phase.
 */
public class ClaimProgress extends Progress
{
	public enum ClaimProgressPhase
	{
		PREPARING(R.string.txt_claimprogress_preparing),
		UPLOADING(R.string.txt_claimprogress_uploading),
		SUBMITTING(R.string.txt_claimprogress_submitting),
		FINISHED(R.string.txt_claimchallenge_claimed);

		public interface PhaseChangeListener
		{
			void onPhaseChange(ClaimProgressPhase phase);
		}

		private final int descriptionResourceId;

		ClaimProgressPhase(int descriptionResourceId)
		{
			this.descriptionResourceId = descriptionResourceId;
		}

		public int getDescriptionResourceId()
		{
			return descriptionResourceId;
		}
	}

	private final int firstPhase;
	private ClaimProgressPhase currentPhase;
	private ClaimProgressPhase.PhaseChangeListener phaseChangeListener;

	/**
	 * A claim without a file skips both the preparing and the uploading phase.
	 */
	public ClaimProgress(boolean skipPreparing, boolean skipUploading)
	{
		currentPhase = skipPreparing ? (skipUploading ? ClaimProgressPhase.SUBMITTING : ClaimProgressPhase.UPLOADING)
				: ClaimProgressPhase.PREPARING;
		firstPhase = currentPhase.ordinal();
	}

	public String getCurrentPhaseDescription(Resources resources)
	{
		return resources.getString(currentPhase.getDescriptionResourceId());
	}

	public void setPhaseChangeListener(ClaimProgressPhase.PhaseChangeListener phaseChangeListener)
	{
		this.phaseChangeListener = phaseChangeListener;
	}

	@Override
	public void setProgress(int progress)
	{
		setPhaseProgress(progress);
	}

	/**
	 * Sets the current phase's progress; at 100 the claim moves on to the next phase.
	 * For example, with three phases, 50 in the second one is 50% of the whole claim.
	 */
	public void setPhaseProgress(int progress)
	{
		if (currentPhase == ClaimProgressPhase.FINISHED) return;
		int phases = ClaimProgressPhase.FINISHED.ordinal() - firstPhase;
		int done = currentPhase.ordinal() - firstPhase;
		super.setProgress((done * 100 + Math.min(progress, 100)) / phases);
		if (progress >= 100)
		{
			currentPhase = ClaimProgressPhase.values()[currentPhase.ordinal() + 1];
			if (phaseChangeListener != null) phaseChangeListener.onPhaseChange(currentPhase);
		}
	}
}

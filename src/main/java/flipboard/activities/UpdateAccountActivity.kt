package flipboard.activities

/** Account settings: changing the account's email. */
class UpdateAccountActivity : GenericActivity() {
    override fun panelType() = PANEL_CHANGE_EMAIL
}

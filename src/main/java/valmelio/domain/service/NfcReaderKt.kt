package valmelio.domain.service
